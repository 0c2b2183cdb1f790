/*
 * Exports the waiting transactions to a timestamped CSV in "out", marking them sent only once the
 * file is fully written. It then reads every CSV in "in" in name order, booking approved lines as
 * payments and recording declined ones, and logs counts per file. Every approval of one import run
 * shares one RemitBatch object. After it first gets an ID, later payments raise that batch's total
 * rather than opening another. processCreditCardTransactions always exports before it imports,
 * while settleTransactions only exports the IDs it is given.
 */
package obvatia.bl.billing;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Electronic payment by Chase Orbital in batch files, in the "orbital" folder of the plant's financial export directory
 * (FINEXPORTDIRECTORY): the waiting transactions are exported to "out" (ORBITAL_*.csv: transaction;customer;card
 * profile;amount;invoice number;currency) and marked sent (status 1); the answers are imported from "in" (one line per
 * transaction: transaction;A(pproved) or D(eclined);authorization code;transaction reference;message) and booked. An
 * imported file is renamed to ".done".
 */
@Service
@Scope("prototype")
public class ProcessCreditCardTransactionOrbital extends ProcessCreditCardTransactionElectronicPayment {

    /**
     * Lines are split with limit -1, so trailing empty fields stay in place and field positions
     * remain fixed.
     */
    private static final String SEPARATOR = ";";

    /** Exports the transactions waiting for payment. */
    public void exportTransactions(PlantProcess plantProcess) throws ServerArchipelException {
        // The log is closed in the finally block even when the export throws.
        ScheduledProcessLogFile log = getCommon().createLogFile(Date.valueOf(LocalDate.now()), plantProcess.getPlant(), plantProcess, "ExportTransactions");
        try {
            exportTransactions(pdCreditCardTransaction.getCollectionForTakeElectronicPaymentFreedomPay(plantProcess.getPlant().getID()), plantProcess,
                    log, null);
        } finally {
            ScheduledProcessLogFile.close(log);
        }
    }

    /** Imports the answers of Orbital and books the approved payments. */
    public void importTransactions(PlantProcess plantProcess) throws ServerArchipelException {
        ScheduledProcessLogFile log = getCommon().createLogFile(Date.valueOf(LocalDate.now()), plantProcess.getPlant(), plantProcess, "ImportTransactions");
        try {
            // The filter ignores case. Renamed ".csv.done" files no longer match, so they are
            // skipped by later runs. listFiles returns null when the folder cannot be listed.
            File[] files = folder(plantProcess, "in").listFiles((dir, name) -> name.toLowerCase().endsWith(".csv"));
            if (files == null || files.length == 0) {
                getCommon().addToLog(log, null, "No answer files from Orbital", 1);
                return;
            }
            Arrays.sort(files);
            // Starts without an ID. The first approved payment finds or creates the open batch,
            // and all later ones in this run add to it.
            RemitBatch remitBatch = new RemitBatch();
            for (File file : files) {
                int total = 0;
                int approved = 0;
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String[] fields = line.split(SEPARATOR, -1);
                    // Header, blank and malformed lines are skipped and left out of the counts.
                    if (fields.length < 2 || !fields[0].trim().matches("\\d+")) {
                        continue;
                    }
                    total++;
                    // A failure on one line is logged but does not stop the file. The line still
                    // counts in the total, so it shows up as rejected.
                    try {
                        if (importAnswer(remitBatch, fields, log)) {
                            approved++;
                        }
                    } catch (ServerArchipelException | RuntimeException e) {
                        getCommon().logException(log, null, e);
                    }
                }
                // For example, 5 counted lines with 3 approved log "rejected: 2".
                addBatchInfoToLog(total, approved, log);
                // The file is renamed even when some lines failed, so those lines are not read
                // again.
                file.renameTo(new File(file.getPath() + ".done"));
            }
        } catch (IOException e) {
            // A read error ends the whole import: files already renamed stay done, and the rest
            // are left for the next run.
            plantProcess.setStatus(3);
            getCommon().logException(log, null, e);
            ExceptionHandlerServer.handleWithLogOnly(e, "Orbital import");
        } finally {
            ScheduledProcessLogFile.close(log);
        }
    }

    @Override
    public void processCreditCardTransactions(PlantProcess plantprocess) throws ServerArchipelException {
        // Export runs first, so any answers imported in the same run can only belong to earlier
        // exports.
        exportTransactions(plantprocess);
        importTransactions(plantprocess);
    }

    /** Orbital settles in batches: the transactions are exported to be charged. */
    @Override
    public int settleTransactions(CallbackObject pl, HashMap<RemitBatch, List<Long>> cctsPerRB, long buID, PlantProcess pp,
            ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        // The remit batch keys are dropped here, because payments are booked later when the
        // answers are imported.
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<RemitBatch, List<Long>> entry : cctsPerRB.entrySet()) {
            ids.addAll(entry.getValue());
        }
        exportTransactions(ids, pp, logProcessing, pl == null ? null : new ProxyCallbackProgressListener(pl));
        // Returns the constant 2 whatever the outcome.
        return 2;
    }

    private void exportTransactions(List<Long> ids, PlantProcess plantProcess, ScheduledProcessLogFile log, ProxyCallbackProgressListener proxyPL)
            throws ServerArchipelException {
        if (ids.isEmpty()) {
            getCommon().addToLog(log, proxyPL, "No transactions to export to Orbital", 1);
            return;
        }
        // The name carries the time to the second, for example ORBITAL_20xx0101120000.csv.
        File file = new File(folder(plantProcess, "out"), "ORBITAL_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".csv");
        List<Long> exported = new ArrayList<>();
        // If an IOException occurs, the IDs already written are not marked, so they stay waiting.
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            for (Long id : ids) {
                CreditCardTransaction cct = new CreditCardTransaction(id);
                loadInfoCreditCardTransaction(cct);
                // Writes id;customer number;profile;amount;invoice number;currency code, ending in
                // CRLF. The amount is rounded half up to two places, so 12.345 is written as
                // 12.35. Missing parts are written as empty fields.
                out.print(String.join(SEPARATOR, String.valueOf(id), cct.getCustomer() == null ? "" : String.valueOf(cct.getCustomer().getNumber()),
                        cct.getProfileNumber() == null ? "" : cct.getProfileNumber(),
                        BigDecimal.valueOf(cct.getAmount()).setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        cct.getInvoiceHeader() == null ? "" : String.valueOf(cct.getInvoiceHeader().getInvoiceNumber()),
                        cct.getCustomer() == null || cct.getCustomer().getCurrency() == null ? "" : String.valueOf(cct.getCustomer().getCurrency().getCode()))
                        + "\r\n");
                exported.add(id);
            }
        } catch (IOException e) {
            if (plantProcess != null) {
                plantProcess.setStatus(3);
            }
            getCommon().logException(log, proxyPL, e);
            return;
        }
        // Marking happens only after the writer has closed without error.
        pdCreditCardTransaction.markExported(exported);
        getCommon().addToLog(log, proxyPL, exported.size() + " transactions exported to " + file.getPath(), 1);
    }

    /** @return whether the answer approved the payment */
    private boolean importAnswer(RemitBatch remitBatch, String[] fields, ScheduledProcessLogFile log) throws ServerArchipelException {
        // The first field was checked to be digits, but a value too long for a long throws
        // NumberFormatException. The import loop catches and logs it.
        CreditCardTransaction cct = new CreditCardTransaction(Long.parseLong(fields[0].trim()));
        loadInfoCreditCardTransaction(cct);
        String message = fields.length > 4 ? fields[4].trim() : "";
        // Any answer other than A (case-insensitive), including D or an empty field, is handled as
        // a decline.
        if ("A".equalsIgnoreCase(fields[1].trim())) {
            // The amount and card brand come from the stored transaction, not from the file.
            // Passing false books it as a scheduled payment.
            payAcceptedTransaction(remitBatch, cct, cct.getAmount(), fields.length > 2 ? fields[2].trim() : null, fields.length > 3 ? fields[3].trim() : null,
                    cct.getCardBrand(), false, log);
            return true;
        }
        // Stores the decline statuses with Orbital's message; no payment is booked.
        pdCreditCardTransaction.updateCreditCardTransactionStatuses(cct.getID(), 3, 2, message, null, null);
        getCommon().addToLog(log, null, createLineInLogFile(cct.getCustomer(), cct, cct.getAmount()) + ": declined " + message, 2);
        return false;
    }

    private File folder(PlantProcess plantProcess, String direction) throws ServerArchipelException {
        // Uses the plant's setting when there is a plant process, otherwise the general setting.
        String directory = plantProcess != null ? getStringSettingValue(plantProcess.getPlant(), "FINEXPORTDIRECTORY")
                : getStringSettingValue("FINEXPORTDIRECTORY");
        // The folder is <directory>/orbital/<in|out>; a null setting becomes an empty parent path.
        File folder = new File(new File(directory == null ? "" : directory.trim(), "orbital"), direction);
        if (!folder.isDirectory()) {
            // Creating the folder lets the export write its file and lets the import list an empty
            // folder on first use.
            folder.mkdirs();
        }
        return folder;
    }
}
