/*
 * Builds periodical invoice lines for container deliveries and returns on invoices of type 1. For
 * each active container billing record of the customer, it loads the charges dated in the invoice
 * period and counts them per year and week into cost center report lines. `ccrp` turns those lines
 * into a billed quantity at the price valid on the invoice end date. One various invoice line is
 * then created per record, carrying the report lines and a single cost center invoice line. The
 * charges behind each line are appended to the processed container charge list of
 * `invoiceEntities`.
 */
package obvatia.bl.invgen.line.containerbilling;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomer;
import obvatia.bl.customer.containerbilling.ContainerCharge;
import obvatia.bl.customer.containerbilling.ContainerPricesProcessing;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.dal.customer.containerbilling.PDContainerBillPerCustomer;
import obvatia.dal.customer.containerbilling.PDContainerCharge;
import obvatia.dal.delivery.PDContainerType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineContainerCharge extends AbstractInvoiceLineGenerator {
    private PDContainerBillPerCustomer pdContainerBillPerCustomer;
    private PDContainerCharge pdContainerCharge;
    private PDContainerType pdContainerType;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    protected InvoiceLineContainerCharge() {
        // Passes invoice line type 36, the same type that `doGeneratePeriodicalLines` requires to
        // be defined before creating any line.
        super(36, 0);
    }

    /**
     * Does nothing unless the container billing module is present, line type 36 is defined and the
     * sub type is 1 or 2. Even then, only invoice type 1 gets lines.
     */
    @Override
    public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader, int invoiceLineSubType) throws ServerArchipelException {
        // Sub type 1 is container delivery, sub type 2 is container return
        if (!systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING) ||
                !custInvGen.isInvoiceLineTypeDefined(36)
                || !(invoiceLineSubType == 1 || invoiceLineSubType == 2)) {
            return;
        }
        if (invoiceHeader.getInvoiceType() == 1) {
            custInvGen.writeDebugMessage(1,
                    "Create CONTAINER " + (invoiceLineSubType == 1 ? "DELIVERY" : "RETURN") + " Invoice Line");
            createContainerChargeInvoiceLines(invoiceHeader, invoiceLineSubType);
        }
    }

    /**
     * Produces at most one invoice line per active billing record. Records whose charges fall
     * outside the invoice start and end dates add nothing.
     */
    private void createContainerChargeInvoiceLines(InvoiceHeader invoiceHeader, int invoiceLineSubType) throws ServerArchipelException {
        // When invoicing per activity applies and no activity takes non-activity-related charges,
        // all container charges are skipped for this invoice.
        if (!isIncludeNotRelatedActivity(invoiceHeader)) return;
        List<ContainerBillPerCustomer> containerBillPerCustomerList = pdContainerBillPerCustomer.getActiveContainerBillPerCustomerListForInvoiceLineSubtype(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), invoiceLineSubType);
        for (ContainerBillPerCustomer containerBillPerCustomer : containerBillPerCustomerList) {
            // The caller only passes sub type 1 or 2, so this maps 1 to 1 and 2 to 2, selecting
            // delivery or return charges.
            List<ContainerCharge> containerChargeList = pdContainerCharge.getContainerChargeForInvoice(invoiceLineSubType == 1 ? 1 : 2, containerBillPerCustomer.getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
            if (containerChargeList.isEmpty()) continue;
            // Every charge is linked to its billing record before being counted and stored.
            containerChargeList.forEach(cc -> cc.setContainerBillPerCustomer(containerBillPerCustomer)); //add customer per each info on container charge
            // The price is -999 when no price exists. For returns it is negative, for example
            // -2.50.
            double price = calculatePrice(containerBillPerCustomer, invoiceHeader.getEndDate(), invoiceLineSubType);
            List<CostCenterReport> costCenterReportLines = buildCostReportInfo(containerChargeList, containerBillPerCustomer);
            double billedQty = ccrp.processCostCenterReport(costCenterReportLines, price, 0.0, 0, false, 0, 1.0);
            // A missing price (-999) yields a zero amount while the billed quantity is kept. For
            // example, 4 returns at -2.50 give an amount of -10.00.
            double amount = price != -999 ? billedQty * price : 0.0;
            List<CostCenterInvoiceLine> costCenterInvoiceLines = buildCostCenterInvoiceLines(billedQty, amount, containerBillPerCustomer.getCostCenter());

            // Create actual invoice line
            pdContainerType.loadInfo(containerBillPerCustomer.getContainerType());
            // Falls back to the plant language only when the customer language differs from it. If
            // no description is found, the line gets an empty text.
            DescriptionObject description = containerBillPerCustomer.getContainerType().getDescription(invoiceHeader.getCustomer().getLanguage());
            if (description == null && invoiceHeader.getCustomer().getLanguage().getID() != custInvGen.getInvoiceEntities().getPlantLanguage().getID()) {
                description = containerBillPerCustomer.getContainerType().getDescription(custInvGen.getInvoiceEntities().getPlantLanguage());
            }
            // The amount is rounded to the currency's invoice amount decimals, while the unit
            // price is stored unrounded.
            InvoiceLineVarious invoiceLine = createVariousInvoiceLine(invoiceHeader,
                    containerBillPerCustomer.getContainerType().getCode(),
                    (description != null ? description.getDescription() : ""),
                    billedQty, 0.0, 0.0, ABSNumberUtils.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
                    price,
                    invoiceHeader.getInvoiceBusinessUnit().getID(), "", 0.0, 0.0, 0, 0.0);

            invoiceLine.setInvoiceLineSubType(invoiceLineSubType);
            invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
            invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            // Records the charges as processed only after their line exists, so skipped records
            // leave nothing behind.
            invoiceEntities.getProcessedInvoiceEntities().getContainerChargeList().addAll(containerChargeList);
        }
    }

    /**
     * Returns true when invoicing per activity is off, either because the module is absent or
     * because the customer does not split invoices per activity. Otherwise it returns true only if
     * some customer activity includes non-activity-related charges. An empty activity list gives
     * false.
     */
    private boolean isIncludeNotRelatedActivity(InvoiceHeader invoiceHeader) {
        boolean hasInvoicePerActivity = custInvGen.getSettingOrModule().hasModule(ABSModules.INVOICEPERACTIVITY);
        boolean isInvoicePerActivity = invoiceHeader.getCustomer().isSplitInvoicesPerActivity() && hasInvoicePerActivity;

        if (!isInvoicePerActivity) return true;

        Iterator it = invoiceEntities.getCustomerActivities().iterator();
        while (it.hasNext()) {
            CustomerActivities ca = (CustomerActivities) it.next();
            if (ca.isIncludeNotActivityRelCharges()) return true;
        }

        return false;
    }

    /**
     * Looks up the container price on the invoice end date, using price type 14 for deliveries and
     * 15 for returns.
     */
    private double calculatePrice(ContainerBillPerCustomer containerBillPerCustomer, Date invoiceEndDate, int invoiceLineSubType) throws ServerArchipelException {
        //Get price at invoice end date
        ContainerPricesProcessing containerPricesProcessing = getBean(ContainerPricesProcessing.class);
        GenericPrice genericPrice = containerPricesProcessing.getCurrentContainerPriceForType(containerBillPerCustomer, invoiceEndDate, invoiceLineSubType == 1
                ? 14 : 15);

        double price = genericPrice != null ? genericPrice.getPrice() : -999.0;
        // The -999 marker is left unnegated so the caller's `price != -999` check still recognises
        // a missing price. Negated, it would become 999 and be billed.
        if (invoiceLineSubType == 2 && price != -999.0) {
            //Return prices are billed as negative amounts
            price *= (-1);
        }
        return price;
    }

    /**
     * Group delivery and return container information per year and week and build cost center report list based on the information generated in stream
     *
     * @param containerChargeDeliveryList   List of container delivery or return information
     * @param containerBillPerCustomer      Information regarding the container for extracting cost center
     * @return cost center report list built
     */
    private List<CostCenterReport> buildCostReportInfo(List<ContainerCharge> containerChargeDeliveryList, ContainerBillPerCustomer containerBillPerCustomer) {
        // Counts charges per year and week of their creation date. For example, three charges in
        // week 10 and two in week 11 give the entries 10→3 and 11→2. Counts are at least 1, so the
        // positive branch below always passes the count itself.
        Map<DTOYearWeek, Long> quantityPerYearWeek = containerChargeDeliveryList.stream().collect(Collectors.groupingBy(cc -> DTOYearWeek.getDTOYearWeek(cc.getChargeCreatedDate()), Collectors.counting()));
        List<CostCenterReport> costCenterReportLines = new ArrayList<>();
        quantityPerYearWeek.forEach((weekOfYearDTO, quantity) ->
                ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, containerBillPerCustomer.getCostCenter(),
                        weekOfYearDTO.getYear(), weekOfYearDTO.getWeek(), quantity > 0 ? quantity : 0.0, quantity));
        return costCenterReportLines;
    }

    /**
     * Build cost center invoice line list based on the information provided
     *
     * @param billedQty                total billed quantity
     * @param amount                   total amount billed
     * @param costCenter               cost center used by the container
     * @return cost center invoice line list
     */
    private List<CostCenterInvoiceLine> buildCostCenterInvoiceLines(double billedQty, double amount, CostCenter costCenter) {
        // A single cost center line holds the total quantity and amount for the container's cost
        // center.
        List<CostCenterInvoiceLine> costCenterInvoiceLines = new ArrayList<>();
        ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, billedQty, amount);
        return costCenterInvoiceLines;
    }
}
