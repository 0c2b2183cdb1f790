/*
 * Builds periodical rent invoice lines for containers on invoices of type 1. For each active
 * billing record of rent sub type 0, it fetches the rented weeks per rent record between the
 * invoice start date and an end date. It expands each week into a rent detail, keeping only
 * details charged before the container's return date. It then counts the non-free details per year
 * and week, subtracts the free on-site allowance and prices the remainder at the rent price valid
 * on the invoice end date. Each record yields one various invoice line carrying container type and
 * allowance data. The rent details are appended to the processed entities of `invoiceEntities`.
 */
package obvatia.bl.invgen.line.containerbilling;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomer;
import obvatia.bl.customer.containerbilling.ContainerPricesProcessing;
import obvatia.bl.customer.containerbilling.ContainerRentDetails;
import obvatia.bl.customer.containerbilling.ContainerRentInfoForInvoiceDTO;
import obvatia.bl.customer.containerbilling.InvoiceLineContainer;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.dal.customer.containerbilling.PDContainerBillPerCustomer;
import obvatia.dal.customer.containerbilling.PDContainerRent;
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
public class InvoiceLineContainerRent extends AbstractInvoiceLineGenerator {
    private PDContainerBillPerCustomer pdContainerBillPerCustomer;
    private PDContainerRent pdContainerRent;
    private PDContainerType pdContainerType;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    protected InvoiceLineContainerRent() {
        // Uses the same invoice line type 36 as the delivery and return generator.
        super(36, 0);
    }

    @Override
    public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Unlike the charge generator, this takes no sub type, so only the module and line type
        // are checked.
        if (!systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING) ||
                !custInvGen.isInvoiceLineTypeDefined(36))
        {
            return;
        }
        if (invoiceHeader.getInvoiceType() == 1) {
            custInvGen.writeDebugMessage(1,
                    "Create CONTAINER RENT Invoice Line");
            createContainerRentLines(invoiceHeader);
        }
    }

    private void createContainerRentLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        if (!isIncludeNotRelatedActivity(invoiceHeader)) return;
        ContainerPricesProcessing containerPricesProcessing = getBean(ContainerPricesProcessing.class);
        // Sub type 0 selects the billing records that are billed for rent.
        List<ContainerBillPerCustomer> containerBillPerCustomerList = pdContainerBillPerCustomer.getActiveContainerBillPerCustomerListForInvoiceLineSubtype(
                invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 0);

        for (ContainerBillPerCustomer containerBillPerCustomer : containerBillPerCustomerList) {
            List<ContainerRentDetails> containerRentDetailsList = new ArrayList<>();

            //With the BDE module use the invoice end date, otherwise the last helper date
            Date endDate = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE) ? invoiceHeader.getEndDate() :
                    invoiceEntities.getHelperDates().get(invoiceEntities.getHelperDates().size() - 1);

            Map<ContainerRentInfoForInvoiceDTO, List<Integer>> containerRentPerWeek = pdContainerRent.getContainerRentPerWeekForInvoice(containerBillPerCustomer.getID(),
                    invoiceHeader.getStartDate(), endDate);
            // Records with no rented weeks produce no line and record no details.
            if (containerRentPerWeek.isEmpty()) continue;

            containerRentPerWeek.forEach((containerRent, weeks) ->
                    weeks.forEach(week -> addContainerRentDetails(containerRentDetailsList, containerRent, week, containerBillPerCustomer))
            );
            // Details are recorded before the price lookup, so they are stored even when no rent
            // price is found.
            invoiceEntities.getProcessedInvoiceEntities().getContainerRentDetailsList().addAll(containerRentDetailsList);

            //Get rent price of container at invoice end date
            GenericPrice genericPrice = containerPricesProcessing.getCurrentContainerPriceForType(containerBillPerCustomer, invoiceHeader.getEndDate(),
                    13);
            // The value -999 marks a missing price.
            double price = genericPrice != null ? genericPrice.getPrice() : -999;

            List<CostCenterReport> costCenterReportLines = buildCostReportInfo(containerRentDetailsList, containerBillPerCustomer);
            double billedQty = ccrp.processCostCenterReport(costCenterReportLines, price, 0.0, 0, false, 0, 1.0);
            // Only a positive price produces an amount. A price of -999 or 0 gives 0.0 while the
            // billed quantity stays as computed.
            double amount = price > 0 ? billedQty * price : 0.0;
            List<CostCenterInvoiceLine> costCenterInvoiceLines = buildCenterInvoiceLines(billedQty, amount, containerBillPerCustomer);

            pdContainerType.loadInfo(containerBillPerCustomer.getContainerType());
            DescriptionObject description = containerBillPerCustomer.getContainerType().getDescription(invoiceHeader.getCustomer().getLanguage());
            if (description == null && invoiceHeader.getCustomer().getLanguage().getID() != custInvGen.getInvoiceEntities().getPlantLanguage().getID()) {
                description = containerBillPerCustomer.getContainerType().getDescription(custInvGen.getInvoiceEntities().getPlantLanguage());
            }
            InvoiceLineVarious invoiceLine = createVariousInvoiceLine(invoiceHeader,
                    containerBillPerCustomer.getContainerType().getCode(),
                    (description != null ? description.getDescription() : ""),
                    billedQty, 0.0, 0.0, ABSNumberUtils.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
                    price,
                    invoiceHeader.getInvoiceBusinessUnit().getID(), "", 0.0, 0.0, 0, 0.0);

            // Attaches the container type ID and the free on-site allowance to the invoice line.
            InvoiceLineContainer invoiceLineContainer = new InvoiceLineContainer();
            invoiceLineContainer.setContainerTypeID(containerBillPerCustomer.getContainerType().getID());
            invoiceLineContainer.setTotalQtyAllowedFreeOnSite(containerBillPerCustomer.getQtyAllowedFreeOnSite());
            invoiceLine.setInvoiceLineContainer(invoiceLineContainer);
            invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
            invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        }
    }


    /**
     * Builds one detail for a single rented week. It keeps the detail only when its charge date is
     * strictly before the return date, so a week charged on the return day itself is not billed.
     */
    private void addContainerRentDetails(List<ContainerRentDetails> containerRentDetailsList, ContainerRentInfoForInvoiceDTO containerRent,
                                         Integer week, ContainerBillPerCustomer containerBillPerCustomer) {
        ContainerRentDetails containerRentDetails = ContainerRentDetails.buildContainerRentDetails(containerRent, containerBillPerCustomer, week);

        if (containerRentDetails.getChargeDate().before(containerRent.getReturnDate()))
            containerRentDetailsList.add(containerRentDetails);
    }

    /**
     * Group rent details list per year week and build cost center report list from the information obtained
     *
     * @param containerRentDetailsList list of container rent details
     * @param containerBillPerCustomer container specific information (cost center, quantity allowed free on site)
     * @return cost center report list
     */
    private List<CostCenterReport> buildCostReportInfo(List<ContainerRentDetails> containerRentDetailsList, ContainerBillPerCustomer containerBillPerCustomer) {
        // `partitioningBy` always fills both the true and false keys, so `get(false)` below yields
        // a count even when every detail is free. For example, week 12 with four details, one of
        // them free, maps to {false=3, true=1}.
        Map<DTOYearWeek, Map<Boolean, Long>> quantityPerYearWeek = containerRentDetailsList.stream().collect(Collectors.groupingBy(cr ->
                        DTOYearWeek.getDTOYearWeek(cr.getChargeDate()),
                Collectors.partitioningBy(c -> c.isFreeOfChargeWeek(), Collectors.counting())));
        List<CostCenterReport> costCenterReportLines = new ArrayList<>();
        for (Map.Entry<DTOYearWeek, Map<Boolean, Long>> quantityPerYearWeekEntry : quantityPerYearWeek.entrySet()) {
            DTOYearWeek yearAndWeek = quantityPerYearWeekEntry.getKey();
            long quantityNotFree = quantityPerYearWeekEntry.getValue().get(false);
            // Subtracts the allowance per week. With 3 non-free containers and an allowance of 2,
            // 1 is billed. With an allowance of 5, the billed quantity is clamped to 0 while the
            // raw -2 is passed as the last argument.
            double quantity = quantityNotFree - containerBillPerCustomer.getQtyAllowedFreeOnSite();
            ccrp.insertOrUpdateCostCenterReport(costCenterReportLines,  containerBillPerCustomer.getCostCenter(),
                    yearAndWeek.getYear(), yearAndWeek.getWeek(), quantity > 0 ? quantity : 0.0, quantity);
        }
        return costCenterReportLines;
    }

    /**
     * Build cost center invoice lines  list based on billed quantity and billed amount
     *
     * @param billedQty                billed quantity
     * @param amount                   amount
     * @param containerBillPerCustomer container specific information (costcenter)
     * @return cost center invoice lines
     */
    private List<CostCenterInvoiceLine> buildCenterInvoiceLines(double billedQty, double amount, ContainerBillPerCustomer containerBillPerCustomer) {
        // A single cost center line holds the total billed quantity and amount for the record's
        // cost center.
        List<CostCenterInvoiceLine> costCenterInvoiceLines = new ArrayList<>();
        ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, containerBillPerCustomer.getCostCenter(), billedQty, amount);
        return costCenterInvoiceLines;
    }

    /**
     * Returns true when per-activity invoicing is off, either because the module is absent or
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
}
