/*
 * Exports invoices finalized since the process last ran, and their customers, to ";"-separated
 * files in "oracle/out", and imports late-charge files from "oracle/in" as finance charges. Both
 * exports use the same `export` routine, which writes one line per row, and both take their
 * cut-off from `since`. The import reads each matching file in name order and stores one finance
 * charge per valid line. It logs and skips lines with an unknown customer or unparseable values,
 * then marks the file with ".done". Each public call opens its own process log and closes it in
 * `finally`, including on the early returns when there is nothing to do.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.billing.PDFinanceCharge;
import obvatia.dal.billing.PDOracleAccountReceivable;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Interface with the Oracle receivables ledger, through ";"-separated files in the "oracle" folder of the plant's
 * financial export directory (FINEXPORTDIRECTORY): the invoices finalized since the process last ran and their bill-to
 * customers are exported; the late charges the ledger calculated are imported from "oracle/in" (LATECHARGE*.csv:
 * customer number;amount due;cut-off date yyyy-MM-dd;percentage) as finance charges, billed with the next invoice. An
 * imported file is renamed to ".done".
 */
@Service
@Scope("prototype")
public class AccountReceivableOracle implements MethodObject {

    /**
     * Splits imported lines and joins exported fields. Exported values have it replaced by a
     * comma, so a value can never add a column.
     */
    private static final String SEPARATOR = ";";

    private PDOracleAccountReceivable pdOracleAccountReceivable;

    private PDFinanceCharge pdFinanceCharge;

    /**
     * Reads the bill-to customers of the same invoices the invoice export picks, using the same
     * `since` cut-off, and writes them as a CUSTOMERS file.
     */
    public void exportOracleAccountReceivableCustomerInfo(PlantProcess plantProcess) throws ServerArchipelException {
        export(plantProcess, "CUSTOMERS", pdOracleAccountReceivable.getCustomersOfInvoicesFinalizedSince(plantProcess.getPlant().getID(), since(plantProcess)));
    }

    public void exportOracleAccountReceivableInvoiceInfo(PlantProcess plantProcess) throws ServerArchipelException {
        export(plantProcess, "INVOICES", pdOracleAccountReceivable.getInvoicesFinalizedSince(plantProcess.getPlant().getID(), since(plantProcess)));
    }

    /**
     * One call imports every pending late-charge file; there is no per-file transaction or
     * rollback here, so each stored charge stays created.
     */
    public void importOracleAccountReceivableLateCharge(PlantProcess plantProcess) throws ServerArchipelException {
        ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "OracleARLateCharge");
        try {
            // The name test ignores case on both the prefix and the ".csv" suffix. A file already
            // renamed to "….csv.done" no longer ends in ".csv", so it is not read twice.
            // `listFiles` gives null if the folder cannot be listed.
            File[] files = folder(plantProcess, "in").listFiles((dir, name) -> name.toUpperCase().startsWith("LATECHARGE") && name.toLowerCase().endsWith(".csv"));
            if (files == null || files.length == 0) {
                log.addMessageLinePlusNewLine("No late charge files", 1);
                return;
            }
            // `File` sorts by path name, so LATECHARGE_01.csv is imported before
            // LATECHARGE_02.csv.
            Arrays.sort(files);
            for (File file : files) {
                int imported = 0;
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                for (String line : lines) {
                    // The limit -1 keeps trailing empty fields, so "123;10.5;x;" gives four fields
                    // with an empty last one rather than three.
                    String[] fields = line.split(SEPARATOR, -1);
                    // Header rows and blank lines fail the all-digits test on the first field and
                    // are skipped without a log line. A line needs at least number, amount and
                    // cut-off date.
                    if (fields.length < 3 || !fields[0].trim().matches("\\d+")) {
                        continue;
                    }
                    // Looks up the customer by CUSTOMERNUMBER; a result of zero or less means no
                    // customer matched.
                    long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", 1, new String[] { "CUSTOMERNUMBER" },
                            new Object[] { Long.valueOf(fields[0].trim()) }, false);
                    if (customerID <= 0) {
                        log.addMessageLinePlusNewLine(file.getName() + ": customer " + fields[0].trim() + " not found", 3);
                        continue;
                    }
                    FinanceCharge charge = new FinanceCharge();
                    // Only this line is skipped on bad data. NumberFormatException from the amount
                    // or percentage, and the exception `Date.valueOf` throws for anything other
                    // than yyyy-[m]m-[d]d, both extend IllegalArgumentException.
                    try {
                        charge.setCustomerLink(new CustomerLink(customerID));
                        charge.setAmountDue(Double.parseDouble(fields[1].trim()));
                        charge.setCutOffDate(Date.valueOf(fields[2].trim()));
                        // The percentage column is optional: a missing or blank fourth field
                        // stores 0.
                        charge.setPercentage(fields.length > 3 && !fields[3].trim().isEmpty() ? Double.parseDouble(fields[3].trim()) : 0);
                    } catch (IllegalArgumentException e) {
                        log.addMessageLinePlusNewLine(file.getName() + ": invalid line " + line, 3);
                        continue;
                    }
                    pdFinanceCharge.create(charge);
                    // Counts only lines that reached `create`, so the per-file log line excludes
                    // skipped and invalid lines.
                    imported++;
                }
                log.addMessageLinePlusNewLine(file.getName() + ": " + imported + " late charges imported", 1);
                // The file is renamed even if some of its lines were skipped, so those lines are
                // not retried automatically.
                file.renameTo(new File(file.getPath() + ".done"));
            }
        } catch (IOException | RuntimeException e) {
            plantProcess.setStatus(3);
            log.addMessageLinePlusNewLine("Error: " + e.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(e, "OracleARLateCharge");
        } finally {
            ScheduledProcessLogFile.close(log);
        }
    }

    private void export(PlantProcess plantProcess, String kind, List<Object[]> rows) throws ServerArchipelException {
        // The log name carries the kind, so customer and invoice exports log separately.
        ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "OracleAR" + kind);
        try {
            // With no rows, no file is written, not even an empty one.
            if (rows.isEmpty()) {
                log.addMessageLinePlusNewLine("Nothing to export", 1);
                return;
            }
            // The name is the kind, "_", then 14 digits from year to second, e.g. "INVOICES_" +
            // yyyyMMddHHmmss + ".csv".
            File file = new File(folder(plantProcess, "out"), kind + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".csv");
            // This `PrintWriter` constructor creates or truncates the file and throws
            // FileNotFoundException, an IOException, if it cannot. try-with-resources closes it
            // before the count is logged.
            try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
                for (Object[] row : rows) {
                    StringBuilder line = new StringBuilder();
                    for (int i = 0; i < row.length; i++) {
                        // Fields are joined in row order, null becomes an empty field, and ";"
                        // inside a value becomes ",". For example, the row {12, null, "A;B"} is
                        // written as "12;;A,B".
                        line.append(i > 0 ? SEPARATOR : "").append(row[i] == null ? "" : String.valueOf(row[i]).replace(SEPARATOR, ","));
                    }
                    // Lines end in CR LF whatever the server platform.
                    out.print(line.append("\r\n"));
                }
            }
            log.addMessageLinePlusNewLine(rows.size() + " lines exported to " + file.getPath(), 1);
        } catch (IOException e) {
            plantProcess.setStatus(3);
            log.addMessageLinePlusNewLine("Error: " + e.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(e, "OracleAR" + kind);
        } finally {
            ScheduledProcessLogFile.close(log);
        }
    }

    /** the last run of the process, else everything */
    private static Timestamp since(PlantProcess plantProcess) {
        // Timestamp(0) is the epoch, so the first run, with no last run recorded, exports all
        // finalized invoices.
        return plantProcess.getLastRun() != null ? plantProcess.getLastRun() : new Timestamp(0);
    }

    private File folder(PlantProcess plantProcess, String direction) throws ServerArchipelException {
        String directory = getStringSettingValue(plantProcess.getPlant(), "FINEXPORTDIRECTORY");
        // A missing setting leaves an empty parent, which `File` resolves against a
        // system-dependent default directory rather than the configured one.
        File folder = new File(new File(directory == null ? "" : directory.trim(), "oracle"), direction);
        // `mkdirs` also creates "oracle" and any missing parents, so the export and import folders
        // exist on a fresh setup before they are listed or written.
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return folder;
    }
}
