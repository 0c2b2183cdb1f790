package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.ABSModules;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepotDTO;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineExtraInfo;
import obvatia.dal.billing.PDInvoiceLineTax;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDVertexBatchControl;
import obvatia.dal.billing.PDVertexTransactionLog;
import obvatia.dal.plant.PDDepot;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.billing.DTOVertexTaxRecalculationOnWebX;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Taxes calculated by Vertex (module VERTEXTAX).
 * <p>
 * The taxable lines of the invoices are written, per batch (VERTEXBATCHCONTROL), into VERTEXTRANSACTIONLOG with status
 * 0; Vertex answers on the same rows (status 2 with tax amount, combined rate and tax area, else the error). The
 * document number is the invoice number, with "LD" appended for the dummy loss and damage lines whose rates are kept
 * for later loss adjustments. Batch type 1 is a quotation (taxes of generated invoices), 2 a distribution (posting of
 * final invoices). From the answer the line taxes (INVOICELINETAX and the line's total tax) and the tax invoice lines
 * (type 18, one per tax group) are made.
 */
@Service
@Scope("prototype")
public class VertexCalculateTaxService implements MethodObject {

    public static final int BATCH_TYPE_QUOTATION = 1;
    public static final int BATCH_TYPE_DISTRIBUTION = 2;

    public static final int STATUS_PENDING = 0;
    public static final int STATUS_SUCCESS = 2;

    private static final long TAX_LINE_TYPE = 18L;
    private static final String LOSS_DAMAGE_SUFFIX = "LD";

    private PDVertexBatchControl pdVertexBatchControl;
    private PDVertexTransactionLog pdVertexTransactionLog;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDInvoiceLineTax pdInvoiceLineTax;
    private PDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;
    private PDRouteTransaction pdRouteTransaction;
    private PDPlant pdPlant;
    private PDDepot pdDepot;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private BillingService billingService;

    // ---------------------------------------------------------------- requests to Vertex

    /**
     * Writes the taxable lines of the invoices into a new batch for Vertex; invoices without a taxable line of their own get
     * their tax status at once (PDInvoiceHeader.updateIHExtraInfoForInvoicesWithNoExtendedLines).
     *
     * @return the batch ID
     */
    public long writeIntoVertexTables(ArrayList<InvoiceHeader> invoices, Plant plant, Depot depot, int vertexBatchControlStatus,
            boolean isUsedForInvoicing) throws ServerArchipelException {
        // The batch exists before its rows. Without a plant the session's plant is used, and the
        // last argument is true for posting (not invoicing).
        long batchID = pdVertexBatchControl.createBatch(vertexBatchControlStatus, plant != null ? plant.getID() : currentPlantID(), !isUsedForInvoicing);
        int batchType = isUsedForInvoicing ? BATCH_TYPE_QUOTATION : BATCH_TYPE_DISTRIBUTION;
        List<Long> noExtendedInvoiceLineHeaders = new ArrayList<>();
        for (InvoiceHeader invoiceHeader : invoices) {
            // Only stored lines count here: an invoice whose only taxable lines are dummy loss and
            // damage lines (ID <= 0) gets its status at once, yet those dummy lines are still
            // written below.
            if (invoiceHeader.getInvoiceLines().stream().noneMatch(line -> line.getID() > 0 && isTaxable(line))) {
                noExtendedInvoiceLineHeaders.add(invoiceHeader.getID());
            }
            for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
                if (!isTaxable(line)) {
                    continue;
                }
                // the dummy loss and damage lines (not stored) only ask for their rates
                String documentNumber = line.getID() > 0 ? String.valueOf(invoiceHeader.getInvoiceNumber())
                        : invoiceHeader.getInvoiceNumber() + LOSS_DAMAGE_SUFFIX;
                // The amount sent is the line amount plus its adjustment, e.g. 100.00 + -5.00 =
                // 95.00.
                createRequest(batchID, batchType, documentNumber, line.getID(), line.getCode(), line.getAmount() + line.getAdjustmentAmount());
            }
        }
        if (!noExtendedInvoiceLineHeaders.isEmpty()) {
            pdInvoiceHeader.updateIHExtraInfoForInvoicesWithNoExtendedLines(noExtendedInvoiceLineHeaders, isUsedForInvoicing);
        }
        return batchID;
    }

    /** @return the plant of the session and the depot of the invoice's route (null when the invoice has no route) */
    public PlantDepotDTO loadPlantAndDepotInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        Plant plant = new Plant(currentPlantID());
        pdPlant.loadInfo(plant);
        Depot depot = null;
        // Without an invoice the depot ID is 0, so no depot is loaded.
        long depotID = invoiceHeader == null ? 0 : pdInvoiceHeader.getDepotIDOfInvoice(invoiceHeader.getID());
        if (depotID > 0) {
            depot = new Depot(depotID);
            pdDepot.loadInfo(depot);
        }
        return new PlantDepotDTO(plant, depot);
    }

    /**
     * Writes the lines of the credit invoice for posting (distribution) in the batch; the rates are the ones the lines
     * got from the credited invoice.
     */
    public void createVertexTransactionLogDataForCreditFlow(InvoiceHeader creditInvoiceHeader, InvoiceHeader originalInvoiceHeader, long batchID,
            long routeID, PlantDepotDTO plantDepotDTO) throws ServerArchipelException {
        if (creditInvoiceHeader == null) {
            return;
        }
        for (InvoiceLine line : loadLines(creditInvoiceHeader)) {
            if (!isTaxable(line)) {
                continue;
            }
            // Every row of the credit invoice goes into the distribution batch under the credit
            // invoice's number.
            VertexTransactionLog log = newLog(batchID, BATCH_TYPE_DISTRIBUTION, String.valueOf(creditInvoiceHeader.getInvoiceNumber()), line.getID(),
                    line.getCode(), line.getAmount() + line.getAdjustmentAmount());
            // Tax amount and rate come from the line's extra info; a line without one is written
            // without them.
            InvoiceLineExtraInfo extraInfo = pdInvoiceLineExtraInfo.getForInvoiceLine(line.getID());
            if (extraInfo != null) {
                log.setTaxAmount(extraInfo.getTotalTax());
                log.setCombinedRate(extraInfo.getTotalTaxPercentage());
            }
            pdVertexTransactionLog.create(log);
        }
    }

    // ---------------------------------------------------------------- answers of Vertex

    /**
     * Stores the taxes Vertex returned per invoice line: one line tax in the line's tax group and the line's total tax
     * and rate. Rows not answered successfully and rows without an invoice line are left out.
     */
    public void createInvoiceLineTaxRecordsAfterBCI(InvoiceHeader invoiceHeader, List<VertexTransactionLog> vertexTransLogList, boolean isQuotation)
            throws ServerArchipelException {
        Map<Long, InvoiceLine> linesByID = loadLines(invoiceHeader).stream().collect(Collectors.toMap(InvoiceLine::getID, l -> l, (a, b) -> a));
        int decimals = decimals(invoiceHeader);
        for (VertexTransactionLog log : vertexTransLogList) {
            InvoiceLine line = linesByID.get(log.getInvoiceLineID());
            // Rows not answered with status 2 and rows without a matching line of this invoice are
            // skipped.
            if (line == null || log.getStatus() != STATUS_SUCCESS) {
                continue;
            }
            // Vertex's amount is rounded to the invoice currency, e.g. 12.3456 at 2 decimals is
            // 12.35.
            double tax = ABSNumberUtils.round(log.getTaxAmount(), decimals);
            // Earlier taxes of the line are deleted first, so running this again replaces them
            // instead of adding to them. The single line tax at jurisdiction layer 0 holds
            // Vertex's combined rate.
            pdInvoiceLineTax.deleteTaxesForInvoiceLine(line.getID());
            InvoiceLineTax lineTax = new InvoiceLineTax();
            lineTax.setInvoiceLine(line);
            lineTax.setTaxGroup(line.getTaxGroup());
            lineTax.setTaxType(line.getTaxType());
            lineTax.setJurisdictionLayer(0);
            lineTax.setAmount(tax);
            lineTax.setPercentage(log.getCombinedRate());
            pdInvoiceLineTax.create(lineTax);
            storeLineTotalTax(line.getID(), tax, log.getCombinedRate());
        }
    }

    /**
     * Replaces the tax lines of the invoice by one tax line per tax group of its line taxes and sets the invoice
     * totals.
     */
    public void createInvoiceLinesForTaxAndUpdateInvoiceHeader(long batchID, InvoiceHeader invoiceHeader, boolean isQuotation)
            throws ServerArchipelException {
        // Old tax lines go first so a rerun does not double them; the totals are then set from the
        // new lines.
        pdInvoiceLine.deleteTaxLinesForInvoiceHeader(invoiceHeader.getID());
        createInvoiceLinesForTypeTax(invoiceHeader, isQuotation);
        pdInvoiceHeader.updateInvoiceTotalsFromLines(invoiceHeader.getID());
    }

    /** Adds one tax line (type 18) per tax group of the line taxes of the invoice. */
    public void createInvoiceLinesForTypeTax(InvoiceHeader invoiceHeader, boolean isQuotation) throws ServerArchipelException {
        int decimals = decimals(invoiceHeader);
        // Each row holds the tax group ID, code and description, then the tax sum and the rate.
        for (Object[] row : pdInvoiceLineTax.getTaxPerTaxGroup(invoiceHeader.getID())) {
            TaxGroup taxGroup = new TaxGroup((Long) row[0]);
            taxGroup.setCode((String) row[1]);
            taxGroup.setDescription((String) row[2]);
            // Only the amount is rounded; the rate is stored as read.
            createTaxLine(invoiceHeader, taxGroup, (String) row[1], (String) row[2], ABSNumberUtils.round((Double) row[3], decimals), (Double) row[4]);
        }
    }

    /**
     * Taxes Vertex returned on the quoted invoice without an invoice line of it (e.g. on the delivery) are added as
     * tax lines, one per product code, and the invoice totals are set again.
     */
    public void createExtraInvoiceLinesTaxWhenQuotation(InvoiceHeader invoiceHeader, long batchID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("BATCHID", 1, Long.valueOf(batchID), 9);
        sc.addCondition("DOCUMENTNUMBER", 1, String.valueOf(invoiceHeader.getInvoiceNumber()), 9);
        int decimals = decimals(invoiceHeader);
        Map<String, double[]> taxPerCode = new LinkedHashMap<>();
        for (VertexTransactionLog log : pdVertexTransactionLog.getCollection(sc)) {
            // Only answered rows without an invoice line and with a non-zero tax count. They are
            // grouped by product code, with null as "", in the order first seen.
            if (log.getInvoiceLineID() <= 0 && log.getStatus() == STATUS_SUCCESS && ABSNumberUtils.compareDoubles(log.getTaxAmount(), 0.0) != 0) {
                double[] sum = taxPerCode.computeIfAbsent(log.getProductCode() == null ? "" : log.getProductCode(), k -> new double[2]);
                sum[0] += log.getTaxAmount();
                // Amounts are summed and the highest rate is kept, e.g. 1.20 at 6% and 0.80 at 7%
                // give one line of 2.00 at 7%.
                sum[1] = Math.max(sum[1], log.getCombinedRate());
            }
        }
        for (Map.Entry<String, double[]> entry : taxPerCode.entrySet()) {
            createTaxLine(invoiceHeader, null, entry.getKey(), entry.getKey(), ABSNumberUtils.round(entry.getValue()[0], decimals), entry.getValue()[1]);
        }
        // Totals are set again only when a tax line was added.
        if (!taxPerCode.isEmpty()) {
            pdInvoiceHeader.updateInvoiceTotalsFromLines(invoiceHeader.getID());
        }
    }

    // ---------------------------------------------------------------- adjustments in the route check-in

    /**
     * Recalculates the tax of the adjustments of the invoices of the route transactions at the Vertex rate of their
     * lines and sets the total as adjustment of the invoice's tax line (route transaction 701/702 with the reason code of
     * its type).
     */
    public void calculateTaxesForVertexTax(List<RouteTransaction> routeTransactions, Map<Integer, Long> reasonCodesPerRTType,
            boolean changeApprovalStatus) throws ServerArchipelException {
        // Nothing happens without the VERTEXTAX module or without route transactions.
        if (!systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX) || ABSCollectionsUtils.isEmpty(routeTransactions)) {
            return;
        }
        List<Long> invoiceHeaderIDs = BillingService.getInvoiceHeadersIDList(routeTransactions, changeApprovalStatus);
        List<DTOVertexTaxRecalculationOnWebX> rows = pdRouteTransaction.getRouteTransactionsAndInvoiceLinesForVertexTaxRecalculation(invoiceHeaderIDs);
        for (Long invoiceHeaderID : invoiceHeaderIDs) {
            List<DTOVertexTaxRecalculationOnWebX> invoiceRows = rows.stream().filter(r -> r.getInvoiceHeaderID() == invoiceHeaderID)
                    .collect(Collectors.toList());
            // Only an invoice whose tax line row is linked to an existing invoice line is
            // recalculated; the others are skipped.
            DTOVertexTaxRecalculationOnWebX taxLine = invoiceRows.stream()
                    .filter(r -> r.getInvoiceLineTypeID() == TAX_LINE_TYPE && r.getRouteTransactionLinkedToExistingInvoiceLine()).findFirst().orElse(null);
            if (taxLine == null) {
                continue;
            }
            double taxOfAdjustments = 0;
            for (DTOVertexTaxRecalculationOnWebX row : invoiceRows) {
                // The tax line's own row and rows without a route transaction add nothing.
                if (row.getInvoiceLineTypeID() == TAX_LINE_TYPE || row.getRouteTransactionID() <= 0) {
                    continue;
                }
                // The tax of an adjustment is amount × rate / 100, rounded to the invoice
                // decimals, e.g. 40.00 at 8.25% gives 3.30.
                double tax = ABSNumberUtils.round(row.getDoubleValue1() * row.getTotalTaxPercentage() / 100, row.getInvoiceAmountDecimals());
                // The adjustment is stored only when this differs from its current tax.
                if (ABSNumberUtils.compareDoubles(tax, row.getDoubleValue6()) != 0) {
                    pdRouteTransaction.updateTaxOfAdjustment(row.getRouteTransactionID(), tax);
                }
                taxOfAdjustments += tax;
            }
            // The sum is rounded again so that double arithmetic does not leave stray digits.
            taxOfAdjustments = ABSNumberUtils.round(taxOfAdjustments, taxLine.getInvoiceAmountDecimals());
            // With no route transaction on the tax line yet, one is made only for a non-zero
            // total. An existing one is updated whenever the total changed, even to zero.
            if (taxLine.getRouteTransactionID() <= 0) {
                if (ABSNumberUtils.compareDoubles(taxOfAdjustments, 0.0) != 0) {
                    InvoiceHeader invoiceHeader = new InvoiceHeader(invoiceHeaderID);
                    invoiceHeader.setStop(new Stop(taxLine.getStopID()));
                    invoiceHeader.setRouteControl(new RouteControl(taxLine.getRouteControlID()));
                    InvoiceLine line = new InvoiceLineVarious();
                    line.setID(taxLine.getInvoiceLineID());
                    billingService.createRouteTransaction(invoiceHeader, line, taxOfAdjustments, reasonCodesPerRTType);
                }
            } else if (ABSNumberUtils.compareDoubles(taxOfAdjustments, taxLine.getDoubleValue1()) != 0) {
                int type = BillingService.getRTType(taxOfAdjustments);
                // The reason code is the one mapped to the type, or null when the map has none for
                // it.
                pdRouteTransaction.updateRouteTransactionForTaxLine(taxOfAdjustments, type, taxLine.getRouteTransactionID(), reasonCodesPerRTType.get(type));
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private void createRequest(long batchID, int batchType, String documentNumber, long invoiceLineID, String productCode, double amount)
            throws ServerArchipelException {
        pdVertexTransactionLog.create(newLog(batchID, batchType, documentNumber, invoiceLineID, productCode, amount));
    }

    private static VertexTransactionLog newLog(long batchID, int batchType, String documentNumber, long invoiceLineID, String productCode,
            double amount) {
        VertexTransactionLog log = new VertexTransactionLog();
        log.setBatchID(batchID);
        log.setBatchType(batchType);
        log.setDocumentNumber(documentNumber);
        log.setInvoiceLineID(invoiceLineID);
        log.setProductCode(productCode);
        log.setExtendedPrice(amount);
        log.setStatus(STATUS_PENDING);
        return log;
    }

    private void createTaxLine(InvoiceHeader invoiceHeader, TaxGroup taxGroup, String code, String description, double amount, double rate)
            throws ServerArchipelException {
        InvoiceLineVarious line = new InvoiceLineVarious();
        line.setInvoiceHeader(invoiceHeader);
        line.setInvoiceLineType(new InvoiceLineType(TAX_LINE_TYPE));
        line.setLineNumber(pdInvoiceLine.getMaxLineNumber(invoiceHeader.getID(), 0, Integer.MAX_VALUE));
        line.setCode(code);
        line.setDescription(description);
        line.setBilledQty(1);
        line.setPrice(amount);
        line.setAmount(amount);
        line.setPercentage(rate);
        // Tax lines are type 18, which isTaxable leaves out, so they are never sent to Vertex.
        line.setExtend(true);
        line.setGenerated(true);
        line.setTaxGroup(taxGroup);
        line.setTransactionType(-999);
        line.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
        line.setID(pdInvoiceLine.create(line));
    }

    private void storeLineTotalTax(long invoiceLineID, double tax, double rate) throws ServerArchipelException {
        InvoiceLineExtraInfo extraInfo = pdInvoiceLineExtraInfo.getForInvoiceLine(invoiceLineID);
        // The line's total tax and rate are created or overwritten, so reruns keep one extra info
        // per line.
        if (extraInfo == null) {
            extraInfo = new InvoiceLineExtraInfo(invoiceLineID);
            extraInfo.setTotalTax(tax);
            extraInfo.setTotalTaxPercentage(rate);
            pdInvoiceLineExtraInfo.create(extraInfo);
        } else {
            extraInfo.setTotalTax(tax);
            extraInfo.setTotalTaxPercentage(rate);
            pdInvoiceLineExtraInfo.store(extraInfo);
        }
    }

    /** @return the lines of the invoice, read when the invoice has none loaded */
    private List<InvoiceLine> loadLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Lines already loaded are used as they are. Only an invoice with none loaded is read from
        // the database.
        if (ABSCollectionsUtils.isNotEmpty(invoiceHeader.getInvoiceLines())) {
            return invoiceHeader.getInvoiceLines();
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeader.getID()), 9);
        return pdInvoiceLine.getCollection(sc);
    }

    private static boolean isTaxable(InvoiceLine line) {
        // Taxable means the line has a type, is not a tax line, and is either extended or an
        // unstored dummy line (ID <= 0).
        return line.getInvoiceLineType() != null && line.getInvoiceLineType().getID() != TAX_LINE_TYPE && (line.isExtend() || line.getID() <= 0);
    }

    private static int decimals(InvoiceHeader invoiceHeader) {
        // Currency decimals are used when positive; otherwise, including 0 decimals, amounts round
        // to 2.
        return invoiceHeader.getCurrency() != null && invoiceHeader.getCurrency().getInvoiceAmountDecimals() > 0
                ? invoiceHeader.getCurrency().getInvoiceAmountDecimals() : 2;
    }

    private static long currentPlantID() {
        return ServerSessionMgr.getCurrentSession().getCurrentPlantID();
    }
}
