/*
 * Links billing data with Axapta: the invoice export is handed to the AR transaction layer, and
 * three imports read ";"-separated files. Each import passes a lambda to `importFiles`, which
 * lists the files of its kind in "import", sorts them by name, and feeds each non-blank line's
 * fields to the lambda. A runtime failure on one line is logged and only that line is skipped,
 * while a read error stops the run and sets status 3. Each processed file is then renamed to
 * ".done", which the name filter excludes on later runs. Unlike the Oracle interface, this class
 * does not create the folder.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDAxaptaInterface;
import obvatia.dal.customer.PDPaymentTerms;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Interface with the Axapta ERP: invoices are exported (PDARTransaction), payment conditions, work order confirmations
 * and product statuses are imported from ";"-separated files in the "import" folder of the plant's financial export
 * directory (FINEXPORTDIRECTORY). A file name starts with its kind (PAYMENTTERMS, WORKORDERS, PRODUCTS); an imported
 * file is renamed to ".done".
 * <ul>
 * <li>PAYMENTTERMS: code;net payment days;discount days;discount percentage</li>
 * <li>WORKORDERS: H;work order number;plant code;Axapta sales order;SLA delivery date;expected completion date (yyyy-MM-dd)
 * and L;work order number;product;size;finishing method;reason code;SLA delivery date;expected completion date</li>
 * <li>PRODUCTS: product code;Axapta product status</li>
 * </ul>
 */
@Service
@Scope("prototype")
public class AxaptaInterface implements MethodObject {

    private PDARTransaction pdARTransaction;
    private PDPaymentTerms pdPaymentTerms;
    private PDWorkOrder pdWorkOrder;
    private PDWorkOrderLine pdWorkOrderLine;
    private PDAxaptaInterface pdAxaptaInterface;

    /**
     * Maps the fields of one line to database calls. The checked ServerArchipelException is not
     * caught per line, so it leaves `importFiles` and ends the run, with the log still closed in
     * `finally`.
     */
    private interface LineImport {
        void importLine(String[] fields) throws ServerArchipelException;
    }

    public void exportInvoicesToAxapta(PlantProcess plantProcess) throws ServerArchipelException {
        pdARTransaction.exportInvoicesToAxapta(plantProcess);
    }

    public void importPaymentConditionsFromFromAxapta(PlantProcess plantProcess) throws ServerArchipelException {
        // Updates the payment terms whose CODE matches, or creates them. For existing terms, the
        // stored record is loaded first, so values this import does not set are kept.
        importFiles(plantProcess, "PAYMENTTERMS", fields -> {
            long id = HelperService.getIDByCode("PAYMENTTERMS", "PAYMENTTERMS_ID", 1, new String[] { "CODE" }, new Object[] { fields[0].trim() }, false);
            PaymentTerms paymentTerms = new PaymentTerms(id);
            if (id > 0) {
                pdPaymentTerms.loadInfo(paymentTerms);
            }
            paymentTerms.setCode(fields[0].trim());
            // Net payment days is mandatory: a line like "NET30" with no second field throws
            // ArrayIndexOutOfBoundsException and is logged as not imported. "NET30;30" stores 0
            // discount days and 0 discount.
            paymentTerms.setNetPaymentDays(Integer.parseInt(fields[1].trim()));
            paymentTerms.setDiscountDays(fields.length > 2 && !fields[2].trim().isEmpty() ? Integer.parseInt(fields[2].trim()) : 0);
            paymentTerms.setPaymentDiscount(fields.length > 3 && !fields[3].trim().isEmpty() ? Double.parseDouble(fields[3].trim()) : 0);
            if (id > 0) {
                pdPaymentTerms.store(paymentTerms);
            } else {
                pdPaymentTerms.create(paymentTerms);
            }
        });
    }

    public void importWorkOrdersFromAxapta(PlantProcess plantProcess) throws ServerArchipelException {
        importFiles(plantProcess, "WORKORDERS", fields -> {
            // The record type is compared untrimmed and case-sensitively. A line whose first field
            // is neither "H" nor "L" does nothing, yet it still counts as imported.
            if ("H".equals(fields[0])) {
                long workOrderID = pdWorkOrder.findWOByNumberForAxapta(Long.parseLong(fields[1].trim()), fields[2].trim());
                // A header whose work order number and plant code find no work order is skipped
                // without a log line.
                if (workOrderID > 0) {
                    pdWorkOrder.updateWorkOrderFromAxapta(workOrderID, fields[3].trim(), date(fields, 4), date(fields, 5));
                }
            } else if ("L".equals(fields[0])) {
                // A line record needs at least six fields; the two dates are optional and become
                // null through `date`.
                pdWorkOrderLine.updateWorkOrderLineFromAxapta(Long.parseLong(fields[1].trim()), fields[2].trim(), fields[3].trim(), fields[4].trim(),
                        fields[5].trim(), date(fields, 6), date(fields, 7));
            }
        });
    }

    public void importProductsFromAxapta(PlantProcess plantProcess) throws ServerArchipelException {
        importFiles(plantProcess, "PRODUCTS", fields -> {
            long productID = HelperService.getIDByCode("PRODUCT", "PRODUCT_ID", 1, new String[] { "CODE" }, new Object[] { fields[0].trim() }, false);
            // Product codes that are not found are ignored silently, but the line still counts as
            // imported.
            if (productID > 0) {
                pdAxaptaInterface.storeAxaptaProductStatus(productID, fields[1].trim());
            }
        });
    }

    /** Imports every file of the kind; a line that fails is logged and skipped. */
    private void importFiles(PlantProcess plantProcess, String kind, LineImport lineImport) throws ServerArchipelException {
        ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "AxaptaImport" + kind);
        try {
            String directory = getStringSettingValue(plantProcess.getPlant(), "FINEXPORTDIRECTORY");
            File folder = new File(directory == null ? "" : directory.trim(), "import");
            // The prefix test ignores the case of the name, since every kind passed in is
            // uppercase. The ".done" test is case-sensitive.
            File[] files = folder.listFiles((dir, name) -> name.toUpperCase().startsWith(kind) && !name.endsWith(".done"));
            // `listFiles` returns null when the folder is missing or not a directory; both cases
            // are logged as "no files", not as an error.
            if (files == null || files.length == 0) {
                log.addMessageLinePlusNewLine("No " + kind + " files in " + folder.getPath(), 1);
                return;
            }
            // Sorting by path name imports older, lower-numbered files of a kind first when their
            // names share a prefix.
            Arrays.sort(files);
            for (File file : files) {
                int imported = 0;
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                for (String line : lines) {
                    // Blank lines are skipped but still count in the total of the summary. For
                    // example, a 10-line file with one blank and one failing line logs "8 of 10
                    // lines imported".
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    try {
                        // The limit -1 keeps trailing empty fields, so optional last columns
                        // arrive as empty strings that the lambdas treat as absent.
                        lineImport.importLine(line.split(";", -1));
                        imported++;
                    } catch (RuntimeException e) {
                        log.addMessageLinePlusNewLine(file.getName() + ": line not imported (" + e.getMessage() + "): " + line, 3);
                    }
                }
                log.addMessageLinePlusNewLine(file.getName() + ": " + imported + " of " + lines.size() + " lines imported", 1);
                // The file is marked ".done" even when some lines failed, so only the log shows
                // what was not imported.
                file.renameTo(new File(file.getPath() + ".done"));
            }
        } catch (IOException e) {
            plantProcess.setStatus(3);
            log.addMessageLinePlusNewLine("Error: " + e.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(e, "Axapta import " + kind);
        } finally {
            ScheduledProcessLogFile.close(log);
        }
    }

    private static Date date(String[] fields, int index) {
        // An absent or blank field gives null; any other value must be yyyy-[m]m-[d]d, or
        // `Date.valueOf` throws and the whole line fails.
        return fields.length > index && !fields[index].trim().isEmpty() ? Date.valueOf(fields[index].trim()) : null;
    }
}
