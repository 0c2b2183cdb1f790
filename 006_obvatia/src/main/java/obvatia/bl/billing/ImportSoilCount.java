/*
 * Scheduled import: each CSV in the soil count import folder is first renamed to .done and only
 * then read, so a file is claimed before its contents are processed and is not listed again.
 * importFile groups the lines by customer, distribution point and date, adding up repeated product
 * and size codes, then for each group finds the customer, sets the session's business unit, gets
 * or creates the soil count, applies the quantities with applyCounts and completes the count
 * through BillingService. A failing group is logged and the next one goes on; an IOException ends
 * the run with status 3.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Imports soil counts from files ("*.csv" in the "import/soilcount" folder of the log folder): one line per counted
 * article, customer number;distribution point ID;count date (yyyy-MM-dd);product code;size code;quantity counted. The
 * counts of one customer, distribution point and date form one soil count, which is completed like a count entered in
 * the application. An imported file is renamed to ".done".
 */
@Service
@Scope("prototype")
public class ImportSoilCount implements MethodObject {

    private PDSoilCountLine pdSoilCountLine;

    private BillingService billingService;

    private PDCustomerActivities pdCustomerActivities;

    private PDBusinessUnit pdBusinessUnit;

    public void importSoilCountFiles(PlantProcess plantProcess) throws ServerArchipelException {
        ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ImportSoilCount");
        try {
            File folder = new File(ABSFolders.getInstance().getLogFolder() + File.separator + "import" + File.separator + "soilcount");
            // The filter matches .csv in any letter case; renamed .csv.done files no longer match.
            File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".csv"));
            // listFiles returns null when the folder is missing or unreadable, which is handled
            // like an empty folder.
            if (files == null || files.length == 0) {
                log.addMessageLinePlusNewLine("No soil count files in " + folder.getPath(), 1);
                return;
            }
            // Sorted by path, so files are imported in name order.
            Arrays.sort(files);
            for (File file : files) {
                File done = new File(file.getPath() + ".done");
                // A file that cannot be renamed is not imported and keeps its name, and the run is
                // marked failed; the other files still go on.
                if (!file.renameTo(done)) {
                    plantProcess.setStatus(3);
                    log.addMessageLinePlusNewLine("Error: " + file.getName() + " could not be renamed to " + done.getName() + ", not imported", 3);
                    continue;
                }
                // An IOException from one file ends the loop, and files not reached yet keep their
                // .csv name.
                importFile(done, log);
            }
        } catch (IOException e) {
            plantProcess.setStatus(3);
            log.addMessageLinePlusNewLine("Error: " + e.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(e, "ImportSoilCount");
        } finally {
            ScheduledProcessLogFile.close(log);
        }
    }

    private void importFile(File file, ScheduledProcessLogFile log) throws IOException, ServerArchipelException {
        // per customer, distribution point and date: per product/size key the quantity
        Map<String, Map<String, Integer>> counts = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // Limit -1 keeps trailing empty fields, so a line ending in empty columns still has
            // its six fields.
            String[] fields = line.split(";", -1);
            // Lines with fewer than six fields or a non-numeric first field, such as a header
            // line, are skipped without a log entry.
            if (fields.length < 6 || !fields[0].trim().matches("\\d+")) {
                continue;
            }
            // The group key joins the trimmed customer number, distribution point and date with
            // ';', which split(";") takes apart again below.
            String countKey = fields[0].trim() + ";" + fields[1].trim() + ";" + fields[2].trim();
            int quantity;
            try {
                quantity = Integer.parseInt(fields[5].trim());
            } catch (NumberFormatException e) {
                log.addMessageLinePlusNewLine(file.getName() + ": invalid quantity in line: " + line, 3);
                continue;
            }
            // Repeated product/size pairs within one group are summed, e.g. lines of 5 and 3 for
            // the same article give 8; LinkedHashMap keeps the file order.
            counts.computeIfAbsent(countKey, k -> new LinkedHashMap<>()).merge(fields[3].trim() + ";" + fields[4].trim(),
                    quantity, Integer::sum);
        }
        for (Map.Entry<String, Map<String, Integer>> count : counts.entrySet()) {
            String[] key = count.getKey().split(";");
            try {
                // Customer looked up by its number; a result of 0 or less is taken as not found
                // and the group is skipped.
                long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", 1, new String[] { "CUSTOMERNUMBER" },
                        new Object[] { Long.valueOf(key[0]) }, false);
                if (customerID <= 0) {
                    log.addMessageLinePlusNewLine(file.getName() + ": customer " + key[0] + " not found", 3);
                    continue;
                }
                // the count is one of the business unit that processes the customer's first counted article
                BusinessUnit unit = pdCustomerActivities.getProcessBUInfoForCustomerAndProduct(customerID, HelperService.getIDByCode("PRODUCT",
                        "PRODUCT_ID", 1, new String[] { "CODE" }, new Object[] { count.getValue().keySet().iterator().next().split(";")[0] }, false));
                // When no business unit is found, the session keeps whichever unit it already had,
                // possibly the one set for the previous group.
                if (unit != null) {
                    pdBusinessUnit.loadInfo(unit);
                    // Set on the current session before the soil count is fetched and completed,
                    // so it is in place for those calls.
                    ServerSessionMgr.getCurrentSession().setBusinessUnit(unit);
                }
                // The distribution point and date are parsed here; a non-numeric point or a date
                // not in yyyy-MM-dd throws a RuntimeException, which the catch below logs for this
                // group only.
                SoilCount soilCount = Main.getBean(SettlementAndSoilCountProcessing.class).getOrCreateSoilCountAndSoilCountLinesForInfinity(
                        Long.parseLong(key[1]), customerID, Date.valueOf(key[2]));
                int matched = applyCounts(soilCount, count.getValue());
                // The count is completed even when some articles of the file matched no line.
                billingService.processCompleteSoilCount(soilCount, false, false, -1, null, 0);
                // Level 2 when fewer articles matched than the file listed, e.g. 3 of 4, else
                // level 1.
                log.addMessageLinePlusNewLine(file.getName() + ": soil count of customer " + key[0] + " on " + key[2] + ", " + matched + " of "
                        + count.getValue().size() + " articles counted", matched < count.getValue().size() ? 2 : 1);
            } catch (ServerArchipelException | RuntimeException e) {
                log.addMessageLinePlusNewLine(file.getName() + ": soil count of customer " + key[0] + " not imported: " + e.getMessage(), 3);
            }
        }
    }

    /** Sets the counted quantities on the lines of the count's products and sizes; @return the number of articles found */
    private int applyCounts(SoilCount soilCount, Map<String, Integer> quantities) throws ServerArchipelException {
        int matched = 0;
        for (Map.Entry<String, Integer> quantity : quantities.entrySet()) {
            String[] codes = quantity.getKey().split(";");
            long productID = HelperService.getIDByCode("PRODUCT", "PRODUCT_ID", 1, new String[] { "CODE" }, new Object[] { codes[0] }, false);
            long sizeID = HelperService.getIDByCode("SIZEDEFINITION", "SIZEDEFINITION_ID", 1, new String[] { "CODE" }, new Object[] { codes[1] }, false);
            // Only the first line with the same product and size IDs takes the quantity, which is
            // set on the line rather than added to its value.
            for (Object o : (List<?>) soilCount.getAllSoilLines()) {
                SoilCountLine line = (SoilCountLine) o;
                if (line.getProduct() != null && line.getProduct().getID() == productID && line.getSizeDefinition() != null
                        && line.getSizeDefinition().getID() == sizeID) {
                    line.setCounted(quantity.getValue());
                    pdSoilCountLine.store(line);
                    // matched counts articles, not lines, since the loop stops at the first hit.
                    matched++;
                    break;
                }
            }
        }
        return matched;
    }
}
