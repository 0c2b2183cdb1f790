/*
 * Builds periodical invoices for one customer. validateCustomerAndLogInfo checks the customer and
 * stores a per-customer copy of the run parameters in param. createInvoiceHeaderObject groups the
 * customer's activities, fixes the arrear period through setRelatedDates and, when an advance
 * period is set, the in-advance weeks, and then creates the header. doGenerateInvoiceLines runs a
 * fixed sequence of line generators against that header. Each generator pulls its data through
 * collect, keyed by CustomerCollection and bounded by the header's dates.
 * saveInvoiceHeaderAndLines then creates and splits the invoice, and the result is kept in
 * generatedInvoices.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.rentbm1cpwmax.SQWearerInventoryForInvoiceDTO;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.DTOSQMaxItemInCirculation;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.comparator.ComparatorDistributionPoint;
import obvatia.bl.invgen.comparator.ComparatorPLPC;
import obvatia.bl.invgen.comparator.ComparatorSalesHistoryLines;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import obvatia.bl.invgen.line.InvoiceLineAutoReplace;
import obvatia.bl.invgen.line.InvoiceLineBudget;
import obvatia.bl.invgen.line.InvoiceLineCreditLoss;
import obvatia.bl.invgen.line.InvoiceLineDownPayment;
import obvatia.bl.invgen.line.InvoiceLineEmblem;
import obvatia.bl.invgen.line.InvoiceLineEmblemRent;
import obvatia.bl.invgen.line.InvoiceLineFinanceCharge;
import obvatia.bl.invgen.line.InvoiceLineGarmentInsurancePeriodical;
import obvatia.bl.invgen.line.InvoiceLineLease;
import obvatia.bl.invgen.line.InvoiceLineLockerRent;
import obvatia.bl.invgen.line.InvoiceLineLockerService;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_Garments;
import obvatia.bl.invgen.line.InvoiceLineLossCreditForPool;
import obvatia.bl.invgen.line.InvoiceLineMiscellaneous;
import obvatia.bl.invgen.line.InvoiceLineRemainValue;
import obvatia.bl.invgen.line.InvoiceLineRepair;
import obvatia.bl.invgen.line.InvoiceLineResidentialLabels;
import obvatia.bl.invgen.line.InvoiceLineResidentialRent;
import obvatia.bl.invgen.line.InvoiceLineResidentialRepair;
import obvatia.bl.invgen.line.InvoiceLineResidentialWash;
import obvatia.bl.invgen.line.InvoiceLineServiceCost;
import obvatia.bl.invgen.line.InvoiceLineSoilClean_Weighing;
import obvatia.bl.invgen.line.InvoiceLineSpecialCharge;
import obvatia.bl.invgen.line.InvoiceLineStockCharge;
import obvatia.bl.invgen.line.containerbilling.InvoiceLineContainerCharge;
import obvatia.bl.invgen.line.containerbilling.InvoiceLineContainerRent;
import obvatia.bl.invgen.line.rent.InvoiceLineRentPeriodical;
import obvatia.bl.invgen.line.rent.rentbm1cpwmax.SQWearerInventoryRetrievalDTO;
import obvatia.bl.invgen.line.sales.InvoiceLineDirectSalesHandlingCharge;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesOrderDiscount;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesOrderPostageTransportCost;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesPeriodical;
import obvatia.bl.invgen.line.serviceevent.InvoiceLineServiceEventChargeRQA;
import obvatia.bl.invgen.line.wash.InvoiceLineWashGenerator;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.billing.PDCityCounty;
import obvatia.dal.billing.PDFinanceCharge;
import obvatia.dal.billing.PDStates;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBudgetDefinition;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.garment.PDSQWearer;
import obvatia.dal.garment.PDStatusQuoHeader;
import obvatia.dal.garment.rentbm1cpwmax.PDSQWearerInventory;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.scan.PDUniqueItemLoss;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Helper class used to generate customer invoices.
 */

@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorPeriodical extends AbstractCustomerInvoiceGenerator<Customer> {

    /**
     * Data-access objects for print queues, status quo wearers, finance charges, currencies, tax
     * areas and client delivery notes; collect and the validation and date methods query them
     * directly.
     */
    private PDPrintQueue pdPrintQueue;
    private PDSQWearer pdSQWearer;
    private PDFinanceCharge pdFinanceCharge;
    /**
     * Per-customer parameters, taken from globalParam.makeCopy() in validateCustomerAndLogInfo.
     * setRelatedDates and shouldGetInAdvanceLines rewrite its advance dates, and
     * createInvoiceHeaderObject sets its invoice BU. collect falls back to globalParam itself when
     * this is still null.
     */
    private InvoiceParametersForPeriodicalInvoiceDTO param;
    private PDCurrency pdCurrency;
    private PDCityCounty pdCityCounty;
    private PDStates pdStates;
    private PDCurrencyExchangeRate pdCurrencyExchangeRate;
    private PDClientDeliveryNote pdClientDeliveryNote;
    private PDCustomerActivities pdCustomerActivities;
    private PDCustomerBudgetDefinition pdCustomerBudgetDefinition;
    private PDUniqueItemLoss pdUniqueItemLoss;
    private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
    private PDPrintQueueResidentialItem pdPrintQueueResidential;
    private PDDistributionPoint pdDistributionPoint;
    /**
     * Separates customer number, name, last invoice date and reason in each entry written to the
     * not-invoiced-customers log.
     */
    private static final String LOG_SEPARATOR = ";";
    /**
     * Stays null until a save or credit-loss run. Each run replaces the whole list rather than
     * adding to it. A forecast run leaves only the unsaved in-memory header in it.
     */
    private ArrayList<InvoiceHeader> generatedInvoices = null;
    /**
     * Filled by fillCDNForCustomerSpecialCharge and read by the CLIENTDELNOTESPCHARGE case of
     * collect. Nothing in this class clears it, so notes gather over the life of the instance; the
     * contains checks keep out duplicates.
     */
    private ArrayList<ClientDeliveryNote> cDelNotesForCustomerSpCharges = new ArrayList<>();
    private PDStatusQuoHeader pdStatusQuoHeader;
    private PDSQWearerInventory pdSQWearerInventory;

    public ArrayList<InvoiceHeader> getGeneratedInvoices() {
        return generatedInvoices;
    }

    public void setGeneratedInvoices(ArrayList<InvoiceHeader> generatedInvoices) {
        this.generatedInvoices = generatedInvoices;
    }

    @Override
    protected void resetInvoiceEntities() {
        //nothing required here
    }

    /**
     * Builds a separate invoice from wearer-inventory credits, but only when line type 9 is
     * defined and the run is not sales-only. A copy of the current header is marked as invoice
     * type 4 with number -999L, InvoiceLineCreditLoss fills it with lines, and
     * InvoiceHeaderAndLinesCreator creates and splits it. The result overwrites generatedInvoices,
     * so any list from an earlier save is no longer held here.
     */
    @Override
    protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
        // Customer-level invoice entities are reset before the credit collection is requested for
        // the new header.
        getInvoiceEntities().resetInvoiceEntitiesForCustomer();
        if (isInvoiceLineTypeDefined(9) && !param.isOnlySales()) {
            ArrayList<WearerInventory> wearerInvCredits = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.WERERINVENTORY_CREDITS);

            // With no wearer inventory carrying credits, no credit-loss header is created and
            // generatedInvoices is left as it was.
            if (wearerInvCredits != null && !wearerInvCredits.isEmpty()) {
                InvoiceHeader creditLossInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();
                creditLossInvoiceHeader.setInvoiceType(4);
                creditLossInvoiceHeader.setInvoiceNumber(-999L);
                InvoiceLineCreditLoss creditLossLine = Main.getBean(InvoiceLineCreditLoss.class);

                creditLossLine.doGeneratePeriodicalLines(creditLossInvoiceHeader);
                InvoiceHeaderAndLinesCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderAndLinesCreator.class);
                // Special-charge lines are turned off on the shared parameter object before the
                // split. Nothing here sets the flag back, so it stays false for later use of
                // getParam().
                getParam().setCreateSpecialChargeLines(false);
                generatedInvoices = invoiceHeaderCreator.createAndSplitInvoice(this, getParam(), creditLossInvoiceHeader, false);

                // One log message is written per generated credit-loss invoice; the loop variable
                // itself is not read.
                if (generatedInvoices != null && !generatedInvoices.isEmpty() && generatedInvoices.get(0) != null) {

                    for (Iterator it = generatedInvoices.iterator(); it.hasNext(); ) {
                        InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
                        writeMessageLOG("\t\tCreate loss credit invoice");
                    }

                }
            }
        }

    }

    /**
     * Returns the first invoice created for the header, or null when none was created. When null
     * is returned, the customer is either counted as not invoiced or, for per-activity split
     * customers, its activities are recorded as not invoiced.
     */
    @Override
    protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
        // Forecast runs stop here, before cost centers are set or anything is saved. The live
        // header becomes the only element of generatedInvoices and is returned.
        if (((InvoiceParametersForPeriodicalInvoiceDTO) getGlobalParam()).isTgForecastGen()) {
            //forecast generation does not save the invoice
            generatedInvoices = new ArrayList<>();
            generatedInvoices.add(invoiceHeader);
            return invoiceHeader;
        }
        // The cost-center collection must hold at least one entry. Its first element becomes both
        // the parameters' default cost center and the header's cost center.
        ArrayList costCenters = (ArrayList) getInitialCollection(CustomerCollection.COSTCENTERS);
        parameters.setDefaultCostCenter((CostCenter) costCenters.get(0));
        invoiceHeader.setCostCenter((CostCenter) costCenters.get(0));

        InvoiceHeaderAndLinesCreator ihc = Main.getBean(InvoiceHeaderAndLinesCreator.class);
        // The split can produce several invoices, for example per cost center or per activity.
        // Only the first is returned, but the whole list stays in generatedInvoices.
        generatedInvoices = ihc.createAndSplitInvoice(this, getParam(), invoiceHeader, false);
        boolean hasInvoicePerActivity = getSettingOrModule().hasModule(ABSModules.INVOICEPERACTIVITY);
        if (generatedInvoices != null && !generatedInvoices.isEmpty()) {
            // The first invoice is recorded only once per invoice-entities object, and only when
            // the INVOICEPERACTIVITY module is on and the customer is split per activity.
            if (invoiceEntities.getFirstInvoiceCreated() == null && hasInvoicePerActivity && parameters.getCustomer().isSplitInvoicesPerActivity() && !generatedInvoices.isEmpty()) {
                invoiceEntities.setFirstInvoiceCreated(generatedInvoices.get(0));
            }
            // Invoices are added to the entities' created list only for runs started from the
            // invoice job; other runs see them only through generatedInvoices.
            if (param.isRunFromInvoiceJob()) {
                invoiceEntities.getInvoiceCreated().addAll(generatedInvoices);
            }
            return generatedInvoices.get(0);
        } else {

            // A customer without a per-activity split is logged with its last invoice date and
            // counted as not invoiced. A per-activity split customer is not counted; each of its
            // activities goes into activitiesNotInvoiced once, with no duplicates.
            if (!hasInvoicePerActivity || !invoiceHeader.getCustomer().isSplitInvoicesPerActivity()) {

                addToLog(getParentInvoiceGenerator().getLogNotInvoicedCustomers(),
                        invoiceHeader.getCustomer().getNumber() + LOG_SEPARATOR
                        + invoiceHeader.getCustomer().getName() + LOG_SEPARATOR
                        + pdCustomer.getLastInvoiceDate(invoiceHeader.getCustomer().getID()),
                        3);

                getParentInvoiceGenerator().incrementNoOfNotInvoicedCustomers();

            } else if (invoiceEntities.getCustomerActivities() != null && !invoiceEntities.getCustomerActivities().isEmpty()) {
                for (Iterator itA = invoiceEntities.getCustomerActivities().iterator(); itA.hasNext(); ) {
                    Activity activity = ((CustomerActivities) itA.next()).getActivity();
                    if (!invoiceEntities.getActivitiesNotInvoiced().contains(activity)) {
                        invoiceEntities.getActivitiesNotInvoiced().add(activity);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Forecast runs use only the rent, wash, soil/clean weighing and sales generators. Loss,
     * repair, residential, budget and down-payment lines are left out, as are the other charge
     * generators.
     */
    protected void doGenerateInvoiceLinesForecastGen() throws ServerArchipelException {

        // Rent lines are generated first, as in the full run in doGenerateInvoiceLines.
        AbstractInvoiceLineRentGenerator rentLineGenerator = Main.getBean(InvoiceLineRentPeriodical.class);
        rentLineGenerator.doGeneratePeriodicalLines(invoiceHeader);

        InvoiceLineWashGenerator washLineGenerator = Main.getBean(InvoiceLineWashGenerator.class);
        washLineGenerator.doGenerateWashPeriodicalLines(invoiceHeader);

        InvoiceLineSoilClean_Weighing soilCleanLineGenerator = Main.getBean(InvoiceLineSoilClean_Weighing.class);
        soilCleanLineGenerator.doGeneratePeriodicalLines(invoiceHeader, false);
        soilCleanLineGenerator.doGeneratePeriodicalLines(invoiceHeader, true);

        // The sales chain runs in the same order here, in the sales-only run and in the full run:
        // periodical sales lines, work-order sales lines, order discount, postage/transport cost,
        // then direct-sales handling charge.
        InvoiceLineSalesPeriodical salesPeriodicalLine = Main.getBean(InvoiceLineSalesPeriodical.class);
        salesPeriodicalLine.createSALESInvoiceLines(invoiceHeader);

        InvoiceLineSales salesLine = Main.getBean(InvoiceLineSales.class);
        salesLine.createSALESInvoiceLinesFromWO(invoiceHeader);

        InvoiceLineSalesOrderDiscount salesOrderDiscountLine = Main.getBean(InvoiceLineSalesOrderDiscount.class);
        salesOrderDiscountLine.doGenerateDirectLines(invoiceHeader);
        InvoiceLineSalesOrderPostageTransportCost postageTransportCostLine = Main.getBean(InvoiceLineSalesOrderPostageTransportCost.class);
        postageTransportCostLine.doGenerateDirectLines(invoiceHeader);
        InvoiceLineDirectSalesHandlingCharge ilhandling = Main.getBean(InvoiceLineDirectSalesHandlingCharge.class);
        ilhandling.doGenerateDirectLines(invoiceHeader);

    }

    /**
     * Sales-only runs create just the five sales-related line types, in the same order as the
     * other two paths, and nothing else.
     */
    protected void doGenerateInvoiceLinesOnlySales() throws ServerArchipelException {
        writeDebugMessage(1, res.getString("msgOnlySalesNotes"));
        InvoiceLineSalesPeriodical salesPeriodicalLine = Main.getBean(InvoiceLineSalesPeriodical.class);
        salesPeriodicalLine.createSALESInvoiceLines(invoiceHeader);
        InvoiceLineSales salesLine = Main.getBean(InvoiceLineSales.class);
        salesLine.createSALESInvoiceLinesFromWO(invoiceHeader);
        InvoiceLineSalesOrderDiscount salesOrderDiscountLine = Main.getBean(InvoiceLineSalesOrderDiscount.class);
        salesOrderDiscountLine.doGenerateDirectLines(invoiceHeader);
        InvoiceLineSalesOrderPostageTransportCost postageTransportCostLine = Main.getBean(InvoiceLineSalesOrderPostageTransportCost.class);
        postageTransportCostLine.doGenerateDirectLines(invoiceHeader);
        InvoiceLineDirectSalesHandlingCharge ilhandling = Main.getBean(InvoiceLineDirectSalesHandlingCharge.class);
        ilhandling.doGenerateDirectLines(invoiceHeader);
    }

    /**
     * The PWB selection decides which blocks run. 0 gives the "other" lines only, 1 the
     * residential lines only, and 2 both; any other value creates no lines on this path. A
     * sales-only run is checked before a forecast run, so a run flagged as both produces only
     * sales lines.
     */
    @Override
    protected void doGenerateInvoiceLines(Customer po) throws ServerArchipelException {
        // For example, a selection of 2 makes both includeOther and includePWB true, so the first
        // other block, the residential block and the closing other block all run.
        boolean includeOther = (param.getPwbSelection() == 0) || param.getPwbSelection() == 2;
        boolean includePWB = (param.getPwbSelection() == 1) || param.getPwbSelection() == 2;

        if (param.isOnlySales()) {
            //create sales records
            doGenerateInvoiceLinesOnlySales();
            return;
        }

        if (((InvoiceParametersForPeriodicalInvoiceDTO) getGlobalParam()).isTgForecastGen()) {
            doGenerateInvoiceLinesForecastGen();
            return;
        }

        if (includeOther) {

            // Systematic replacements for product-list lines are created before loss-charge and
            // rent lines are generated for the same header.
            InvoiceLineAutoReplace ilar = Main.getBean(InvoiceLineAutoReplace.class);
            ilar.createSystematicReplacementsForPLPCs(invoiceHeader);

            InvoiceLineLossCharge_Garments lossChargeLine = Main.getBean(InvoiceLineLossCharge_Garments.class);
            lossChargeLine.doGeneratePeriodicalLines(invoiceHeader);

            AbstractInvoiceLineRentGenerator rentLineGenerator = Main.getBean(InvoiceLineRentPeriodical.class);
            rentLineGenerator.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineEmblemRent emblemRentLine = Main.getBean(InvoiceLineEmblemRent.class);
            emblemRentLine.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineContainerRent lContainerRent = Main.getBean(InvoiceLineContainerRent.class);
            lContainerRent.doGeneratePeriodicalLines(invoiceHeader);

            // The container-charge generator is called twice, through two getBean lookups: once
            // with mode 1 and once with mode 2.
            InvoiceLineContainerCharge lContainerDelivery = Main.getBean(InvoiceLineContainerCharge.class);
            lContainerDelivery.doGeneratePeriodicalLines(invoiceHeader, 1);

            InvoiceLineContainerCharge lContainerReturnCredit = Main.getBean(InvoiceLineContainerCharge.class);
            lContainerReturnCredit.doGeneratePeriodicalLines(invoiceHeader, 2);

            InvoiceLineWashGenerator washLineGenerator = Main.getBean(InvoiceLineWashGenerator.class);
            washLineGenerator.doGenerateWashPeriodicalLines(invoiceHeader);

            // Soil/clean weighing lines are produced by two calls, one with false and one with
            // true. This matches how collect separates CLEANTICKET (false) from SOILTICKET (true)
            // in findWeighingTicketsToInvoice.
            InvoiceLineSoilClean_Weighing soilCleanLineGenerator = Main.getBean(InvoiceLineSoilClean_Weighing.class);
            soilCleanLineGenerator.doGeneratePeriodicalLines(invoiceHeader, false);
            soilCleanLineGenerator.doGeneratePeriodicalLines(invoiceHeader, true);

            InvoiceLineSalesPeriodical salesPeriodicalLine = Main.getBean(InvoiceLineSalesPeriodical.class);
            salesPeriodicalLine.createSALESInvoiceLines(invoiceHeader);

            InvoiceLineSales salesLine = Main.getBean(InvoiceLineSales.class);
            salesLine.createSALESInvoiceLinesFromWO(invoiceHeader);

            InvoiceLineSalesOrderDiscount salesOrderDiscountLine = Main.getBean(InvoiceLineSalesOrderDiscount.class);
            salesOrderDiscountLine.doGenerateDirectLines(invoiceHeader);
            InvoiceLineSalesOrderPostageTransportCost postageTransportCostLine = Main.getBean(InvoiceLineSalesOrderPostageTransportCost.class);
            postageTransportCostLine.doGenerateDirectLines(invoiceHeader);
            InvoiceLineDirectSalesHandlingCharge ilhandling = Main.getBean(InvoiceLineDirectSalesHandlingCharge.class);
            ilhandling.doGenerateDirectLines(invoiceHeader);
            InvoiceLineRepair repairLine = Main.getBean(InvoiceLineRepair.class);
            repairLine.doGeneratePeriodicalLines(invoiceHeader);

            // The remaining-value and locker-rent generators also receive this generator, unlike
            // most others, which get only the header.
            InvoiceLineRemainValue remainValueLine = Main.getBean(InvoiceLineRemainValue.class);
            remainValueLine.doGeneratePeriodicalLines(this, invoiceHeader);

            InvoiceLineEmblem emblemLine = Main.getBean(InvoiceLineEmblem.class);
            emblemLine.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineMiscellaneous miscellaneousLine = Main.getBean(InvoiceLineMiscellaneous.class);
            miscellaneousLine.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineLockerRent lockerRentLine = Main.getBean(InvoiceLineLockerRent.class);
            lockerRentLine.doGeneratePeriodicalLines(this, invoiceHeader);

            InvoiceLineLockerService lockerServiceLine = Main.getBean(InvoiceLineLockerService.class);
            lockerServiceLine.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineLease leaseLine = Main.getBean(InvoiceLineLease.class);
            leaseLine.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineStockCharge stockChargeLine = Main.getBean(InvoiceLineStockCharge.class);
            stockChargeLine.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineFinanceCharge financeChargeLine = Main.getBean(InvoiceLineFinanceCharge.class);
            financeChargeLine.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineGarmentInsurancePeriodical garmentInsuranceLine = Main.getBean(InvoiceLineGarmentInsurancePeriodical.class);
            garmentInsuranceLine.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineServiceEventChargeRQA invoiceLineServiceEventCharge = Main.getBean(InvoiceLineServiceEventChargeRQA.class);
            invoiceLineServiceEventCharge.doGeneratePeriodicalLines(invoiceHeader);
        }

        if (includePWB) {

            // Residential rent is skipped for invoice type 4. validateCustomerAndLogInfo sets type
            // 4 whenever the run has no cut-off date.
            if (parameters.getInvoiceType() != 4) {
                InvoiceLineResidentialRent residentialRentLine = Main.getBean(InvoiceLineResidentialRent.class);
                residentialRentLine.doGeneratePeriodicalLines(this, null, invoiceHeader);
            }

            InvoiceLineResidentialWash residentialWashLine = Main.getBean(InvoiceLineResidentialWash.class);
            residentialWashLine.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineResidentialLabels residentialLabelsLine = Main.getBean(InvoiceLineResidentialLabels.class);
            residentialLabelsLine.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineSpecialCharge specialChargeLine = Main.getBean(InvoiceLineSpecialCharge.class);
            specialChargeLine.doGenerateResidetialCustomerLines(invoiceHeader);

            // Residential repair lines need all three: the PWBREPAIR module, residential settings
            // with a non-zero allowRepair, and invoice line type 6.
            if (hasModule(ABSModules.PWBREPAIR) && invoiceHeader.getCustomer().getCustomerResidentialSettings() != null &&
                    invoiceHeader.getCustomer().getCustomerResidentialSettings().getAllowRepair() != 0 &&
                    isInvoiceLineTypeDefined(6)) {
                InvoiceLineResidentialRepair invoiceResidentialRepair = Main.getBean(InvoiceLineResidentialRepair.class);
                invoiceResidentialRepair.doGeneratePeriodicalLines(invoiceHeader);
            }
        }

        // Service cost, pool loss credit, budget and down-payment credit lines run only after all
        // residential lines have been generated for the header.
        if (includeOther) {
            InvoiceLineServiceCost serviceCostLine = Main.getBean(InvoiceLineServiceCost.class);
            serviceCostLine.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineLossCreditForPool lossCreditForPoolLine = Main.getBean(InvoiceLineLossCreditForPool.class);
            lossCreditForPoolLine.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineBudget budgetLine = Main.getBean(InvoiceLineBudget.class);
            budgetLine.doGeneratePeriodicalLines(invoiceHeader);

            InvoiceLineDownPayment downPaymentLine = Main.getBean(InvoiceLineDownPayment.class);
            downPaymentLine.doGenerateCreditLines(invoiceHeader);
        }
    }

    /**
     * Creates the invoice header for a customer, or returns null when the customer cannot be
     * invoiced. It resolves the activity list and splits it into groups, then fixes the dates for
     * each group. It fills the customer parameters and creates the header through
     * invoiceHeaderCreator. It then sets the residential flag, split level, status, cost center
     * and, when an advance period exists, the next-period week fields.
     */
    @Override
    protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer customer, InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {

        // The utility bean is fetched lazily because setRelatedDates and
        // setHelperDatesAndVisitDates, both called below, use it.
        if (utilityBean == null) {
            utilityBean = Main.getBean(CustomerInvoiceUtillityBean.class);
        }

        ArrayList custActivitiesWithoutInvoicePerActivity = null;
        boolean isInvoicedPerActivity = hasModule(ABSModules.INVOICEPERACTIVITY) && customer.isSplitInvoicesPerActivity();
        ArrayList customerActivities = invoiceEntities.getCustomerActivities();

        // The stored activity list may have the shape built by
        // getCustomerActivitiesForDifferentInvoice: a Boolean flag at index 0 and the activity
        // list at index 1. In that case the inner list is used. For example, [false, [A, B]] gives
        // [A, B]; a plain list of activities is taken as it is.
        if (customerActivities != null && customerActivities.size() > 1 && customerActivities.get(1) instanceof ArrayList) {
            custActivitiesWithoutInvoicePerActivity = (ArrayList) customerActivities.get(1);
        } else {
            custActivitiesWithoutInvoicePerActivity = customerActivities;
        }

        ArrayList activityGroups = new ArrayList();
        if (custActivitiesWithoutInvoicePerActivity != null) {
            activityGroups.add(custActivitiesWithoutInvoicePerActivity);
            // Only for per-activity split customers outside invoice type 4: the start date is
            // cleared and the list is regrouped by createActivityGroups. Each separately invoiced
            // activity then gets its own group, and all other activities share one group.
            if (isInvoicedPerActivity && parameters.getInvoiceType() != 4) {
                invoiceEntities.setStartDate(null);
                activityGroups = createActivityGroups(custActivitiesWithoutInvoicePerActivity);
            }
        } else if (parameters.getInvoiceType() == 4) {
            activityGroups.add(new ArrayList());
        }
        // createActivityGroups returns null for an empty list, so both null and empty lead here.
        // The customer is then logged as not invoiced and counted.
        if (activityGroups == null || activityGroups.isEmpty()) {
            parentInvoiceGenerator.writeWarningLOG("No Activity groups for customer : " + customer.getNumber());
            addToLog(parentInvoiceGenerator.getLogNotInvoicedCustomers(),
                    customer.getNumber() + LOG_SEPARATOR
                    + customer.getName() + LOG_SEPARATOR
                    + pdCustomer.getLastInvoiceDate(customer.getID())
                    + LOG_SEPARATOR + "No Activity groups for customer", 3);

            parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
            return null;
        }
        invoiceEntities.getProcessedInvoiceEntities().setCustActivitiesGroups(activityGroups);
        invoiceEntities.setCustomerActivities(custActivitiesWithoutInvoicePerActivity);

        // Each group overwrites the dates in invoiceEntities, so after the loop the dates of the
        // last group remain. A false from setRelatedDates for any group ends the method with null.
        for (Iterator itGroup = activityGroups.iterator(); itGroup.hasNext(); ) {
            ArrayList custActivities = (ArrayList) itGroup.next();

            //intialize the invoice BU with the first found value
            if (customer.getAllCustomerActivities() != null && !customer.getAllCustomerActivities().isEmpty()) {
                BusinessUnit invoicingBUFromCA = customer.getAllCustomerActivities().get(0).getInvoiceBusinessUnit();
                param.setInvoiceBU(invoicingBUFromCA);
            }

            // Type 1, set when the run has a cut-off date, derives the period from previous
            // invoices and activity cut-off dates. Other types use the run's from and to dates
            // directly.
            if (parameters.getInvoiceType() == 1) {
                boolean areRelatedDatesSet = setRelatedDates(customer, custActivities);
                // Helper and visit dates are computed before the result is checked; the method
                // returns early by itself when either date is still null.
                setHelperDatesAndVisitDates(customer);
                if (!areRelatedDatesSet) {
                    return null;
                }
            } else {
                invoiceEntities.setStartDate(param.getFromDate());
                invoiceEntities.setEndDate(param.getToDate());
            }
        }

        parameters.setStartDate(invoiceEntities.getStartDate());
        parameters.setEndDate(invoiceEntities.getEndDate());
        parameters.setCluster(param.getCluster());
        parameters.setAlwaysAttachTaxes(false);
        parameters.setGenerateRevenueInvoices(param.isGenerateRevenueInvoices());

        // When all services are invoiced directly and no BU is set, the BU of the global run
        // parameters is used.
        if(param.isDirectInvoiceAllServices() && parameters.getInvoiceBU() == null) {
            parameters.setInvoiceBU(((InvoiceParametersForPeriodicalInvoiceDTO) globalParam).getInvoiceBU());
        }

        invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, parameters, param.getInvoiceFrequency());
        // A null header aborts the customer with an InvoiceGenerationException that has an empty
        // message.
        if (invoiceHeader == null) {
            throw new InvoiceGenerationException("");
        }

        // The residential flag is 1 for invoice type 7. For a customer with residential settings
        // it copies the PWB selection (0, 1 or 2); otherwise it is 0.
        if (invoiceHeader.getInvoiceType() == 7) {
            invoiceHeader.setContainResidentialService(1);
        } else if (customer.getCustomerResidentialSettings() != null) {
            invoiceHeader.setContainResidentialService(param.getPwbSelection());
        } else {
            invoiceHeader.setContainResidentialService(0);
        }

        invoiceHeader.setSplitLevel(customer.getSplitInvoices());
        // Status key "1" is the same key setRelatedDates uses when it looks for invoices that are
        // not finalized.
        invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
        ArrayList costcenters = (ArrayList) getInitialCollection(CustomerCollection.COSTCENTERS);
        invoiceHeader.setCostCenter((CostCenter) costcenters.get(0));
        // In-advance fields are filled only when an advance start date exists.
        // shouldGetInAdvanceLines runs first because it may shorten the advance end date, and the
        // header then copies the shortened value.
        if (param.getFromDateInAdvance() != null) {

            invoiceHeader.setShouldGetInAdvanceLines(shouldGetInAdvanceLines(customer));
            invoiceHeader.setNextPeriodStartDate(param.getFromDateInAdvance());
            invoiceHeader.setNextPeriodEndDate(param.getToDateInAdvance());

            Date fromDateInAdvance = param.getFromDateInAdvance();

            // By default the start and end weeks are the plain week numbers of the advance start
            // and end dates; the start year always comes from the unadjusted start date.
            int nextPeriodStartYear = ABSDateUtils.getYearNumberOfWeek(fromDateInAdvance);
            int nextPeriodStartWeek = ABSDateUtils.getWeekNumber(fromDateInAdvance);
            Date toDateInAdvance = param.getToDateInAdvance();
            int nextPeriodEndWeek = ABSDateUtils.getWeekNumber(toDateInAdvance);

            // For this customer setting, with frequency IDs 110–170 except 115, not monthly price
            // 1, and rent period 1 or 2, the weeks are aligned to day-of-week 7. If the start is
            // not on day 7, it is moved forward 7−d days; if the end is not on day 7, it is moved
            // back d days. For example, d = 3 moves the start forward 4 days and the end back 3
            // days.
            if (getSettingOrModule().isCustomerBNL() && customer.getInvoiceFrequency().getID() >= 110 && customer.getInvoiceFrequency().getID() <= 170
                    && customer.getInvoiceFrequency().getID() != 115
                    && !isMonthlyPrice1(customer.getInvoiceFrequency().getID())
                    && (customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {

                int dayOfWeekStartDate = ABSDateUtils.getABSDayOfWeek(fromDateInAdvance);

                if (dayOfWeekStartDate == 7) {
                    nextPeriodStartWeek = ABSDateUtils.getWeekNumber(fromDateInAdvance);
                } else {
                    nextPeriodStartWeek = ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusDays(fromDateInAdvance, 7 - dayOfWeekStartDate));
                }

                int dayOfWeekEndDate = ABSDateUtils.getABSDayOfWeek(toDateInAdvance);

                if (dayOfWeekEndDate == 7) {
                    nextPeriodEndWeek = ABSDateUtils.getWeekNumber(toDateInAdvance);
                } else {
                    nextPeriodEndWeek = ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusDays(toDateInAdvance, -dayOfWeekEndDate));
                }
            }

            // The number of weeks runs from the start year/week to the week of the last
            // end-of-week before the advance end date, not to nextPeriodEndWeek computed above.
            Date previousEndOfWeek = ABSDateUtils.getPrevEndOfWeekBeforeDate(toDateInAdvance);
            int nextEndYear = ABSDateUtils.getYearNumberOfWeek(previousEndOfWeek);
            int nextEndWeek = ABSDateUtils.getWeekNumber(previousEndOfWeek);
            int noOfWeeksInBetween = ABSDateUtils.getNoWeeksInBetween(nextPeriodStartYear, nextPeriodStartWeek, nextEndYear, nextEndWeek);

            invoiceHeader.setNextPeriodStartWeek(nextPeriodStartWeek);
            invoiceHeader.setNextPeriodEndWeek(nextPeriodEndWeek);
            invoiceHeader.setNextPeriodNoWeeks(noOfWeeksInBetween);

        }
        // Delivery notes not yet processed are checked for the header's BU and period, using the
        // run's PWB customer and client flags.
        checkNotProcessedNotes(invoiceHeader.getCustomer(), invoiceHeader.getInvoiceBusinessUnit(), invoiceHeader.getStartDate(),
                invoiceHeader.getEndDate(), param.isPwbCustomers(), param.isPwbClients(),
                false, parameters.isCustomerChanged());

        //  fall back to the direct invoice frequency
        if (invoiceHeader.getInvoiceFrequency() == null) {
            invoiceHeader.setInvoiceFrequency(invoiceEntities.getDirectInvoiceFrequency());
        }

        return invoiceHeader;
    }

    /**
     * Decides whether in-advance lines may be produced. It returns false when the customer becomes
     * inactive on or before the advance start. When the customer becomes inactive inside the
     * advance period, the advance end is cut back to the inactive date and the method goes on. For
     * example, an advance period from day 1 to day 30 with an inactive date of day 15 ends on day
     * 15.
     */
    private boolean shouldGetInAdvanceLines(Customer customer) throws ServerArchipelException {

        if (ABSDateUtils.compareSQLDates(customer.getDateInactive(), param.getFromDateInAdvance()) <= 0) {
            writeWarningLOG(res.getString("msgDageInactiveOfCust") + " (" + customer.getDateInactive() + ") " + res.getString("msgDateInactive2") + ". " + res.getString("msgDateInactive3"));

            //the customer becomes inactive before the advance period starts
            return false;

        } else if (ABSDateUtils.compareSQLDates(customer.getDateInactive(), param.getToDateInAdvance()) < 0) {

            writeWarningLOG(res.getString("msgDageInactiveOfCust") + " (" + customer.getDateInactive() + ") " + res.getString("msgInTheInv") + ". " + res.getString("msgNoRentInAdv"));
            param.setToDateInAdvance(customer.getDateInactive());
        }

        // With the correction-invoices-in-advance module, an existing in-advance invoice for an
        // overlapping period blocks the lines. The search is narrowed to this invoice's activities
        // only for per-activity split customers.
        if (hasModule(ABSModules.CORRECTIONSINVOICESINADVANCE)) {
            ArrayList<CustomerActivities> custActivities = hasModule(ABSModules.INVOICEPERACTIVITY) &&
                    customer.isSplitInvoicesPerActivity() ? getInvoiceEntities().getCustomerActivities() : null;

            // The BU filter is the invoice BU when the invoiced BU is checked, and -1 otherwise,
            // the same convention collect uses.
            InvoiceHeader invoiceHeaderInAdvance = pdInvoiceHeader.getGeneratedInvoiceInAdvance(customer.getID(), getSettingOrModule().isCheckInvoicedBU() ? param.getInvoiceBU().getID() : -1,
                    param.getFromDateInAdvance(), param.getToDateInAdvance(), custActivities);

            if (invoiceHeaderInAdvance != null) {
                writeErrorLOG(res.getString("msgSelectedAdvPer") + " " + param.getFromDateInAdvance() + " - " + param.getToDateInAdvance() + " " + res.getString("msgOverlapsWithAdvPer") + " "
                        + invoiceHeaderInAdvance.getNextPeriodStartDate() + " - " + invoiceHeaderInAdvance.getNextPeriodEndDate() + " " + res.getString("msgOfTheInvNr") + invoiceHeaderInAdvance.getInvoiceNumber() + " / " + invoiceHeaderInAdvance.getInvoiceDate() + ".");

                return false;
            }
        }

        return true;
    }

    /**
     * Checks that the customer can be invoiced and sets up the per-customer state. A failing check
     * returns false; some of these checks also add the customer to the not-invoiced log and
     * increase the count. Only the first call for a customer does the work.
     */
    @Override
    protected boolean validateCustomerAndLogInfo(Customer po, Customer customer, Date invoiceDate) throws ServerArchipelException {

        // Once set, the flag makes later calls return true without validating again, until
        // setTheSameCustomer(false) is called.
        if (isTheSameCustomer()) {
            return true;
        }
        //mark that we already started processing that customer.
        setTheSameCustomer(true);

        // The parameters are replaced for each customer, so advance-date and BU changes made later
        // apply to this copy and not to globalParam.
        param = (InvoiceParametersForPeriodicalInvoiceDTO) globalParam.makeCopy();
        //1) check if customer can be invoiced:
        pdCustomer.lockAndGetUpdateInfo(customer);
        // State and city/county tax data are loaded only when the customer refers to them.
        if (customer.getStates() != null) {
            pdStates.loadInfo(customer.getStates());
        }
        if (customer.getCityTaxAuthority() != null) {
            pdCityCounty.load(customer.getCityTaxAuthority());
        }
        if (customer.getCountyTaxAuthority() != null) {
            pdCityCounty.load(customer.getCountyTaxAuthority());
        }

        // Invoice type 1 when the run has a cut-off date, type 4 otherwise.
        // createInvoiceHeaderObject and doGenerateInvoiceLines branch on this value.
        parameters.setInvoiceType(param.getCutOffDate() != null ? 1 : 4);
        //check if customer is splitted on cost center
        writeMessageLOG("Process customer: " + customer.getNumber());
        if (customer.getSplitInvoices() == 2 && param.isPwbCustomers()) {
            writeMessageLOG(", invoice will be splitted on cost center");
        }else if(customer.getSplitInvoices() == 4 && param.isPwbCustomers()){
            writeMessageLOG(", invoice will be splitted on cost center group");
            ArrayList<CostCenter> costCenters = (ArrayList<CostCenter>) getInitialCollection(CustomerCollection.COSTCENTERS);
            StringJoiner sj = new StringJoiner(",");
            costCenters.stream().filter(cc -> Objects.isNull(cc.getCostCenterGroup())).map(CostCenter::getCode).forEach(sj::add);
            if(sj.length() > 0){
                String errorMessage = res.getString("CostCenter") + " " + sj.toString() + " " + res.getString("msgNoCostCenterGroup");
                writeMessageNotInvoicedCustomer(customer, errorMessage);
                return false;
            }
        }
        if (customer.isSplitInvoicesPerActivity()) {
            writeMessageLOG(", invoice will be splitted on activity");
        }

        if (hasModule(ABSModules.INVOICECURRENCY))
         {pdCurrency.load(customer.getCurrency());}

        // A failure while running the garbage collector is only logged and does not stop
        // validation.
        try {
            if (invoiceEntities.isRunGarbageCollector()) {
                ABSSystemUtils.runGC();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }

        // With the currency module, an exchange rate for the invoice date must exist from the
        // customer currency to the plant currency when they differ. One must also exist to the
        // customer's invoice currency when that is set and differs. A missing rate rejects the
        // customer.
        if (hasModule(ABSModules.INVOICECURRENCY)) {
            //check if exchange rate exist:
            Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(session.getCurrentBusinessUnit().getID());
            if (!plantCountryCurrency.equals(customer.getCurrency())) {
                ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(customer.getCurrency().getID(), plantCountryCurrency.getID(), invoiceDate);
                if (exchangeRateValues.isEmpty()) {
                    parentInvoiceGenerator.writeErrorLOG("No exchangeRate for plantCountryCurrency");
                    addToLog(parentInvoiceGenerator.getLogNotInvoicedCustomers(),
                            customer.getNumber() + LOG_SEPARATOR
                            + customer.getName() + LOG_SEPARATOR
                            + pdCustomer.getLastInvoiceDate(customer.getID()) + LOG_SEPARATOR + "No exchangeRate for currency",
                            3);

                    parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
                    return false;
                }
            }
            if (customer.getInvoiceCurrency() != null && !customer.getInvoiceCurrency().equals(customer.getCurrency())) {
                ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(customer.getCurrency().getID(), customer.getInvoiceCurrency().getID(), invoiceDate);
                if (exchangeRateValues.isEmpty()) {
                    parentInvoiceGenerator.writeErrorLOG("No exchangeRate for currency : " + customer.getInvoiceCurrency().getCode());
                    addToLog(parentInvoiceGenerator.getLogNotInvoicedCustomers(),
                            customer.getNumber() + LOG_SEPARATOR
                            + customer.getName() + LOG_SEPARATOR
                            + pdCustomer.getLastInvoiceDate(customer.getID()) + LOG_SEPARATOR + "No exchangeRate for currency",
                            3);

                    parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
                    return false;
                }
            }
        }

        //if customer is splitted on cost center & at least 1 budget is defined, it cannot be invoiced
        if (customer.getSplitInvoices() != 0 && param.isPwbCustomers() && customer.isCustomerBudgetDef()) {
            writeWarningLOG("Customer is splitted on cost center and it has at least 1 active customer budget defined. " + res.getString("msgNoInvGen"));
            return false;
        }

        // With garment rent specification 1 and status quo not kept on wearer level, a single
        // product-list line with merchandise type 2 and inventory billing type 1 rejects the
        // customer and asks for a system-setting change.
        if (customer.getGarmentRentSpecification() == 1 && (!getSettingOrModule().isSqOnWearerLevel())) {
            //check if there are garment PLPC lines with inventory billing type 1
            ArrayList<ProductListPerCustomer> plpcLines;
            plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, param.getInvoiceDate(), getInvoiceEntities().getPlantLanguage().getID());
            for (ProductListPerCustomer plpc : plpcLines) {
                if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getInventoryBillingType() == 1) {
                    parentInvoiceGenerator.writeErrorLOG(res.getString("msgChangeSystemSetting"));
                    addToLog(parentInvoiceGenerator.getLogNotInvoicedCustomers(),
                            customer.getNumber() + LOG_SEPARATOR
                            + customer.getName() + LOG_SEPARATOR
                            + pdCustomer.getLastInvoiceDate(customer.getID()) + LOG_SEPARATOR + res.getString("msgChangeSystemSetting"),
                            3);
                    parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
                    return false;
                }
            }
        }

        //here, must check if for capped invoices all the clients belong to a CLIENT CATEGORY
        if ((hasModule(ABSModules.CAPPEDCLIENTINVOICES) || hasModule(ABSModules.CLIENTCEILINGAMOUNT)) && isInvoiceLineTypeDefined(29)) {
            if (pdCustomer.getCappedClientInvoiceType(customer.getID()) == 1 && pdClient.existNullClientCategoryIDs(customer.getID())) {
                writeErrorLOG("Customer " + customer.getNumber() + " is set to capped client invoices but there are clients that do not belong to a Client Category.");
                return false;
            }
        }

        return true;
    }

    /**
     * Writes the error, adds a "number;name;last invoice date;message" entry to the not-invoiced
     * log, and increases the not-invoiced count.
     */
    private void writeMessageNotInvoicedCustomer(Customer customer, String errorMessage) throws ServerArchipelException {
        writeErrorLOG(errorMessage);
        addToLog(parentInvoiceGenerator.getLogNotInvoicedCustomers(),
                customer.getNumber() + LOG_SEPARATOR
                        + customer.getName() + LOG_SEPARATOR
                        + pdCustomer.getLastInvoiceDate(customer.getID()) + LOG_SEPARATOR + errorMessage,
                3);

        parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
    }

    /**
     * Returns the raw data for one named collection. The shared inputs are worked out first: dates
     * from the header when one exists and from invoiceEntities otherwise, a BU id of -1 when the
     * invoiced BU is not checked, and an activity filter only for per-activity split customers. A
     * name that has no case throws IllegalArgumentException.
     */
    @Override
    protected Collection<?> collect(CustomerCollection name) throws ServerArchipelException {
        Customer customer = getParam().getCustomer();

        // When validation has not run yet, the global parameters themselves are used instead of a
        // per-customer copy.
        if (param == null) {
            param = (InvoiceParametersForPeriodicalInvoiceDTO) globalParam;
        }

        Date invoiceDate = param.getInvoiceDate();
        boolean checkInvoicedBU = getSettingOrModule().isCheckInvoicedBU();
        int settingEmblemsOnSalesNote = getSettingOrModule().getSettingEmblemsOnSalesNote();
        boolean hasInvoicePerActivity = getSettingOrModule().hasModule(ABSModules.INVOICEPERACTIVITY);
        long invoiceBuId = checkInvoicedBU ? param.getInvoiceBU().getID() : -1;
        // The activity filter is the current invoice's activities for per-activity split customers
        // and null otherwise.
        ArrayList<CustomerActivities> custActivities = hasModule(ABSModules.INVOICEPERACTIVITY) && customer.isSplitInvoicesPerActivity() ? getInvoiceEntities().getCustomerActivities() : null;
        int lossForPoolMethod = getSettingOrModule().getLossForPoolMethod();
        // Without a header, the week bounds stay null. With one, the default range ends the day
        // before the start date, and the helper dates below can replace it.
        Date startDate = invoiceHeader != null ? invoiceHeader.getStartDate() : invoiceEntities.getStartDate();
        Date endDate = invoiceHeader != null ? invoiceHeader.getEndDate() : invoiceEntities.getEndDate();
        Date fromDateStartWeek = invoiceHeader != null ? startDate : null;
        Date toDateEndWeek = invoiceHeader != null ? ABSDateUtils.getDatePlusDays(startDate, -1) : null;
        ArrayList helperDates = getInvoiceEntities().getHelperDates();

        // Helper dates are end-of-week dates, so the range starts six days before the first of
        // them and ends on the last. For example, helper dates on days 7, 14 and 21 give a range
        // from day 1 to day 21.
        if (helperDates != null && !helperDates.isEmpty()) {
            fromDateStartWeek = ABSDateUtils.getDatePlusDays((Date) helperDates.get(0), -6);
            toDateEndWeek = (Date) helperDates.get(helperDates.size() - 1);
        }
        int clientInvoicedBasedOn = getSettingOrModule().getIntSystemSetting("CLIENTINVOICEDBASEDON");
        // This value stays false within collect, so SQSETS and SQMATINADVANCE always pass false
        // for it.
        boolean usePrevSQ = false;
        boolean customerIsCappedClientInvoice = hasModule(ABSModules.CAPPEDCLIENTINVOICES) || hasModule(ABSModules.CLIENTCEILINGAMOUNT);

        switch (name) {
            // Product-list lines are read in one of three ways. A per-activity split reads the
            // period up to the advance end when an advance exists, else up to the end date.
            // Frequency ID 5 uses only the invoice date. All other cases read from the start date
            // to the advance end or the entities' end date. The result is always sorted with
            // ComparatorPLPC.
            case PLPC: {
                ArrayList plpcLines = null;
                if (hasModule(ABSModules.INVOICEPERACTIVITY) && customer.isSplitInvoicesPerActivity()) {
                    plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, startDate, param.getFromDateInAdvance() != null ? param.getToDateInAdvance() : endDate,
                            invoiceEntities.getPlantLanguage().getID(), invoiceBuId, false, custActivities, endDate, false);
                } else if (param.getInvoiceFrequency() != null && param.getInvoiceFrequency().getID() == 5L) {
                    plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate, getInvoiceEntities().getPlantLanguage().getID());
                } else {
                    plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, startDate, (param.getFromDateInAdvance() != null ? param.getToDateInAdvance() : invoiceEntities.getEndDate()),
                            invoiceEntities.getPlantLanguage().getID(), invoiceBuId);
                }
                Collections.sort(plpcLines, new ComparatorPLPC());
                return plpcLines;
            }

            case CLIENTS:
                // With INVOICEINACTIVECLIENTS set to N > 0, clients inactive since N months before
                // the invoice date are included. For example, N = 3 gives a date three months
                // back. When all clients are selected, both client-number bounds are -1.
                int invoiceInactiveClients = getSettingOrModule().getIntSystemSetting("INVOICEINACTIVECLIENTS");
                Date inactiveDate = invoiceInactiveClients > 0 ? ABSDateUtils.getDatePlusMonths(invoiceDate, -invoiceInactiveClients) : null;
                return pdClient.getClientsToInvoice(customer.getID(), param.isAllClients() ? -1 : param.getMinClientNo(), param.isAllClients() ? -1 : param.getMaxClientNo(),
                        customer.getCustomerResidentialSettings() != null && customer.getCustomerResidentialSettings().getCappedClientInvoice() == 1,
                        inactiveDate);

            case CLEANTICKET:
                // The clean and soil weighing cases differ only in the boolean passed, and both
                // need an invoice header to exist.
                return utilityBean.findWeighingTicketsToInvoice(this, customer, invoiceHeader.getInvoiceType(), false, startDate, endDate, param.getInvoiceBU(), param.isTgForecastGen(), custActivities);

            case SOILTICKET:
                return utilityBean.findWeighingTicketsToInvoice(this, customer, invoiceHeader.getInvoiceType(), true, startDate, endDate, param.getInvoiceBU(), param.isTgForecastGen(), custActivities);

            case COSTCENTERGROUPS:
                return pdCostCenterGroup.getInfoCollection(customer.getID());

            // The product-list collection is gathered into a new list, so prepareDeliveryNoteLines
            // works on that list rather than on the collection object that getInitialCollection
            // returned.
            case DELIVERYNOTE: {
                ArrayList<ProductListPerCustomer> plpcLines = new ArrayList<>();
                ArrayList<PackingNote> deliveryNotes = null;

                CustomerInvoiceUtillityBean utility = Main.getBean(CustomerInvoiceUtillityBean.class);
                deliveryNotes = utility.findDeliveryNotesToInvoice(this, invoiceHeader, custActivities);
                plpcLines.addAll((Collection<? extends ProductListPerCustomer>) getInitialCollection(CustomerCollection.PLPC));
                utility.prepareDeliveryNoteLines(this, plpcLines, deliveryNotes, true);
                return deliveryNotes;
            }

            case DISTRIBUTIONPOINT:
                ArrayList distributionPoints = null;
                distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(invoiceHeader.getCustomer().getID(), -1, -1, -1, -1, -1, -1, -1, -1);
                Collections.sort(distributionPoints, new ComparatorDistributionPoint());
                return distributionPoints;

            case SQSTOCKCHARGE:
                // The first activity with the include-not-activity-related flag decides the
                // result. If it exists and this invoice has an activity filter, lines for all
                // activities the BU invoices are returned when that activity is in the filter, and
                // an empty list otherwise. For example, flagged activity 12 with filter [12] gets
                // all lines, and filter [15] gets none. Without a flagged activity or a filter,
                // the filter is passed as it is.
                ArrayList customerActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(), invoiceBuId, null, -1, -1);
                long activityIDWithIncludeNotActivityRelCharges = getActivityIDWithIncludeNotActivityRelCharges(customerActivities);
                boolean isCustomerIncludedInList = isCustomerIncludedInList(custActivities, activityIDWithIncludeNotActivityRelCharges);
                if (activityIDWithIncludeNotActivityRelCharges != -1 && custActivities != null && !custActivities.isEmpty()) {
                    if (activityIDWithIncludeNotActivityRelCharges != -1 && isCustomerIncludedInList) {
                        return pdSQStockCharge.getLinesToInvoiceForCustomer(customer.getID(), invoiceBuId, startDate, endDate, customerActivities);
                    }
                    return new ArrayList();
                }
                return pdSQStockCharge.getLinesToInvoiceForCustomer(customer.getID(), invoiceBuId, startDate, endDate, custActivities);
            case SQSTOCKCHARGEFEETYPE1:
                // Uses the same flagged-activity rule as SQSTOCKCHARGE, through a separate helper.
                return getLinesToInvoiceForCustomerStockChargeFeeType1(customer, invoiceBuId, custActivities, startDate, endDate);
            case FINANCECHARGES:
                return pdFinanceCharge.getOutstandingFinanceChargesForCustomer(customer.getID(), false);

            case MISCLINES:
                return pdMiscellaneousCharge.getNotInvoicedLines(customer.getID(), 0, invoiceBuId, startDate, endDate);

            case SQLEASEITEMSLINES:
                return pdSQLease.getLinesToInvoiceForCustomer(customer.getID(), invoiceBuId, startDate, endDate, custActivities);

            case SQWEARERS:
                return pdSQWearer.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(), invoiceBuId, fromDateStartWeek, toDateEndWeek);

            case EMBLEMHISTORY:
                return pdEmblemHistory.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU() : null, customer, startDate, endDate, custActivities);

            case ISSUEHISTORY:
                return pdIssueHistory.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU() : null, customer, startDate, endDate, custActivities, hasModule(ABSModules.EXPORTPROTEUS));

            case RESTOCKINGLINES:
                return pdOutOfCirculationHistory.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU() : null, customer, startDate, endDate, OutOfCirculationHistory.CHARGETYPE_RESTOCKING_FEE, custActivities);

            case PRINTLABELS:
                return pdPrintQueue.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU() : null, customer, startDate, endDate);

            // The print-queue label lines depend on the client delivery notes collected under
            // CDNFORPRINTQUEUELABEL. A null there is passed on as null, and the notes are filtered
            // by getCDNForLabels before the query.
            case PRINTRESIDENTIALLABELS:
                ArrayList printResLabels = getInitialCollection(CustomerCollection.CDNFORPRINTQUEUELABEL);
                    if (printResLabels == null) {
                        return null;
                    }
                    ArrayList cDelNotesForLabels = getCDNForLabels(customerIsCappedClientInvoice, printResLabels);
                    return pdPrintQueueResidential.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU() : null, cDelNotesForLabels, param.isTgForecastGen());

            case REMAINING_VALUE:
                // Remaining-value lines accept charge types 1, 4 and 3, while RESTOCKINGLINES uses
                // only the restocking-fee charge type.
                ArrayList<Integer> allowedChargeTypes = new ArrayList<>();
                allowedChargeTypes.add(1);
                allowedChargeTypes.add(4);
                allowedChargeTypes.add(3);

                return pdOutOfCirculationHistory.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU() : null, customer, startDate, endDate, allowedChargeTypes, custActivities);
            case COSTCENTERS:
                return pdCostCenter.getInfoCollection(customer.getID());
            case CLIENTDELNOTESPCHARGE:
                // Delivery notes with no special charges are included when there is no activity
                // filter or when includeNotRelatedCharge is set. The query reads the notes
                // gathered by fillCDNForCustomerSpecialCharge.
                boolean invoiceEmptyCDN = custActivities == null || includeNotRelatedCharge;
                return pdClientDeliveryNoteSpecCharge.getLinesToInvoice(param.getInvoiceBU(), cDelNotesForCustomerSpCharges, param.isTgForecastGen(), 0, invoiceEmptyCDN);
            // The last argument is true only when the CHARGELOSSUSINGSTAY setting equals 1.
            case OLD_WEARERINV:
                return pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(customer.getID(), endDate, getSettingOrModule().getWeeksWarnLossCharge(), false,
                        custActivities, (getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY") == 1));

            case OLD_PLPC: {
                ArrayList plpcLines = null;
                plpcLines = pdProductListPerCustomer.getPLPCForLossChargesToInvoice(customer, endDate, getInvoiceEntities().getPlantLanguage().getID(), custActivities);
                Collections.sort(plpcLines, new ComparatorPLPC());
                return plpcLines;
            }
            case WEARERINV_INACTIVE_PLPC:
                return pdWearerInventory.getWearerInvToInvoice(customer.getID(), endDate, true, custActivities, true);

            case WEIGHINGCATEGORYPERCUSTOMER:
                return pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, startDate, endDate, custActivities);

            case WERERINVENTORY_CREDITS:
                return pdWearerInventory.getAllWearerInventoriesWithCredits(customer.getID());

            // Sales credit-note lines and work orders for sales come from the same query. With the
            // TRADE module the sales-order query is used with -1 as its third argument; without
            // it, the credit-note query is used, which also takes the forecast flag.
            case SALES_CREDIT_NOTELINES:
            case WORKORDERSFORSALES:
                if (getSettingOrModule().hasModule(ABSModules.TRADE)) {
                    return pdWorkOrderLine.getLinesToInvoiceForSalesOrder(checkInvoicedBU ? param.getInvoiceBU() : null, customer, -1, settingEmblemsOnSalesNote == 1, custActivities, startDate, endDate);
                } else {
                    return pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(checkInvoicedBU ? param.getInvoiceBU() : null, customer, startDate, endDate, param.isTgForecastGen(), custActivities, settingEmblemsOnSalesNote == 1);
                }
            case UICREDITFORPOOL:
                return pdUniqueItemLoss.getUniqueItemCreditForPool(invoiceHeader.getCustomer().getID(), endDate, custActivities);

            case UILOSSFORPOOL:
                return pdUniqueItemLoss.getUniqueItemLossForPool(invoiceHeader.getCustomer().getID(), startDate, endDate, lossForPoolMethod, custActivities);

            case BUDGETS:
                return pdCustomerBudgetDefinition.getCustomerBudgetForInvoice(invoiceHeader.getCustomer().getID(), endDate);

            // Capped-client customers, under either of the two capping modules, use the capped
            // query; other customers use the normal one with CLIENTINVOICEDBASEDON.
            case CLIENTDELIVERYNOTE:
                if (customerIsCappedClientInvoice) {
                    return pdClientDeliveryNote.getNotInvoicedClientDelNotesForCappedClient(invoiceBuId, customer.getID(), -1, startDate, endDate, param.isTgForecastGen(), false);
                }
                return pdClientDeliveryNote.getNotInvoicedClientDelNotes(invoiceBuId, customer.getID(), -1, startDate, endDate, 0, param.isTgForecastGen(), false, clientInvoicedBasedOn);

            case CLIENTDELIVERYNOTELINES:

                if (customerIsCappedClientInvoice) {
                    return pdClientDeliveryNoteLine.getNotInvoicedLinesForCappedClient(invoiceBuId, customer.getID(), -1, startDate, endDate, param.isTgForecastGen(), clientInvoicedBasedOn);
                }
                return pdClientDeliveryNoteLine.getNotInvoicedLines(invoiceBuId, customer.getID(), -1, startDate, endDate, param.isTgForecastGen(), clientInvoicedBasedOn);

            // The label variant reads the same delivery notes with the forecast flag forced to
            // false and the last flag set to true; the normal query also gets -1 in place of 0.
            case CDNFORPRINTQUEUELABEL:
                if (customerIsCappedClientInvoice) {
                    return pdClientDeliveryNote.getNotInvoicedClientDelNotesForCappedClient(invoiceBuId, customer.getID(), -1, startDate, endDate, false, true);
                }
                return pdClientDeliveryNote.getNotInvoicedClientDelNotes(invoiceBuId, customer.getID(), -1, startDate, endDate, -1, false, true, clientInvoicedBasedOn);

            case SQITEMSOTHERS:
            case SQITEMSFOREMBLEM:
            case SQITEMS:
                // The three status quo item cases share one query over the week range, using the
                // regular-or-combined subtypes and the activity filter.
                ArrayList sqSubTypesRegularOrCombined = getParam().getInvoiceLineRentInvoiceEntities().getSqSubTypesRegularOrCombined();
                ArrayList<DTOSQItemsInCirculation> sqItemLines = pdSQItemInCirculation.getLinesToInvoiceForCustomer(
                        invoiceHeader.getCustomer().getID(), checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, fromDateStartWeek, toDateEndWeek, -1, -1, sqSubTypesRegularOrCombined, custActivities);
                Date currentDate = Date.valueOf(LocalDate.now());
                boolean directInvoiceAllServices = getInvoiceEntities().isDirectInvoiceAllServices();

                // The number of week ends between today and the header end decides the handling,
                // and both flags need an end date after today. More than one week ahead only
                // writes a debug message. Exactly one week ahead also reads the lines from two
                // weeks before the end date up to the end date.
                boolean isRouteMovedToNextWeek = ABSServerUtils.getNoWeeksEndsInBetween(currentDate, invoiceHeader.getEndDate()) == 1 && ABSDateUtils.compareSQLDates(invoiceHeader.getEndDate(), currentDate) > 0;
                boolean ismorethan1week = ABSServerUtils.getNoWeeksEndsInBetween(currentDate, invoiceHeader.getEndDate()) > 1 && ABSDateUtils.compareSQLDates(invoiceHeader.getEndDate(), currentDate) > 0;
                // This check applies only to invoices with no next period end date, that is
                // without an advance period, and only when all services are invoiced directly.
                if (invoiceHeader.getNextPeriodEndDate() == null && directInvoiceAllServices) {
                    if (ismorethan1week) {
                        writeDebugMessage(1, res.getString("msgMoreThan1Week"));
                    } else if (isRouteMovedToNextWeek) {

                        // The extra lines are read without the activity filter. Each of them is
                        // relabelled to the week and year of toDateEndWeek before it is appended,
                        // and the entities are flagged so later steps know previous-week items
                        // were used.
                        ArrayList<DTOSQItemsInCirculation> sqItemLinesPreviousWeek = pdSQItemInCirculation.getLinesToInvoiceForCustomer(
                                invoiceHeader.getCustomer().getID(), checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, ABSDateUtils.getDatePlusWeeks(invoiceHeader.getEndDate(), -2),
                                invoiceHeader.getEndDate(), -1, -1, sqSubTypesRegularOrCombined);

                        int prevSQWeek = ABSDateUtils.getWeekNumber(toDateEndWeek);
                        int prevSQYear = ABSDateUtils.getYearNumber(toDateEndWeek);
                        sqItemLinesPreviousWeek.stream().forEach(t -> t.getStatusQuoHeader().setWeek(prevSQWeek));
                        sqItemLinesPreviousWeek.stream().forEach(t -> t.getStatusQuoHeader().setYear(prevSQYear));
                        sqItemLines.addAll(sqItemLinesPreviousWeek);
                        invoiceEntities.setUseSQItemFromPreviousWeek(true);
                    }
                }
                return sqItemLines;

            // In-advance items are read from the last status quo year and week stored in the rent
            // entities, with no date range. Reference subtypes are used when isUseReferenceSQItems
            // says so, regular subtypes otherwise.
            case SQITEMSINADVCANCE:
                boolean useReference = getParam().getInvoiceLineRentInvoiceEntities().isUseReferenceSQItems(this, invoiceHeader.getInvoiceBusinessUnit(),
                        startDate, endDate, false, invoiceHeader.getInvoiceFrequency());

                return pdSQItemInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(), checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                        null, null, getParam().getInvoiceLineRentInvoiceEntities().getLastYearSQItemsInCirculation(), getParam().getInvoiceLineRentInvoiceEntities().getLastWeekSQItemsInCirculation(),
                        useReference ? getParam().getInvoiceLineRentInvoiceEntities().getSqSubTypesReferenceOrCombined() : getParam().getInvoiceLineRentInvoiceEntities().getSqSubTypesRegularOrCombined(), custActivities);

            case SQSETS:
                 // The last set run is determined first, before the set lines are read below.
                 getParam().getInvoiceLineRentInvoiceEntities().determineLastRunSQSet(this, checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, startDate,
                        toDateEndWeek, usePrevSQ);

                ArrayList sqSetLines;
                // The activity filter is applied only when the module is on and the customer is
                // split per activity; otherwise the query without a filter is used.
                if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                    sqSetLines = pdSQSetInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                            checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, fromDateStartWeek, toDateEndWeek, custActivities);
                } else {
                    sqSetLines = pdSQSetInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                            checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, fromDateStartWeek, toDateEndWeek);
                }

                if (usePrevSQ && (sqSetLines == null || sqSetLines.isEmpty())) {
                    sqSetLines = pdSQSetInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                            checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, null, null, null);
                } else
                	writeDebugMessage(3, "SQSetInCirculation: " + sqSetLines.size() + " lines found, start date: " + fromDateStartWeek + " to date " + toDateEndWeek);
                return sqSetLines;

            case SQMAT:
                ArrayList sqMatInCirculationLines = null;
                sqSubTypesRegularOrCombined = getParam().getInvoiceLineRentInvoiceEntities().getSqSubTypesRegularOrCombined();
                // Mat lines are read only when line type 1 is defined and the header has a next
                // period start date; otherwise null is returned.
                if (isInvoiceLineTypeDefined(1) && invoiceHeader.getNextPeriodStartDate() != null) {
                    if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                        sqMatInCirculationLines = pdSQMatInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(), checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                                fromDateStartWeek, toDateEndWeek, -1, -1, sqSubTypesRegularOrCombined, custActivities);
                    } else {
                        sqMatInCirculationLines = pdSQMatInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(), checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                                fromDateStartWeek, toDateEndWeek, -1, -1, sqSubTypesRegularOrCombined);
                    }
                    writeDebugMessage(3, "SQMatsInCirculationLines: " + sqMatInCirculationLines.size() + " lines found, start date: " + fromDateStartWeek + " to date " + toDateEndWeek);
                }

                return sqMatInCirculationLines;

            case SQMATINADVANCE:
                boolean useReferenceSQMats = getParam().getInvoiceLineRentInvoiceEntities().isUseReferenceSQItems(this, invoiceHeader.getInvoiceBusinessUnit(),
                        invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), usePrevSQ, invoiceHeader.getInvoiceFrequency());
                int lastYearSQMats = getParam().getInvoiceLineRentInvoiceEntities().getLastYearSQMats();
                int lastWeekSQMats = getParam().getInvoiceLineRentInvoiceEntities().getLastWeekSQMats();
                ArrayList sqMatInCirculationLinesForAdvance = null;

                sqSubTypesRegularOrCombined = getParam().getInvoiceLineRentInvoiceEntities().getSqSubTypesRegularOrCombined();
                ArrayList sqSubTypesReferenceOrCombined = getParam().getInvoiceLineRentInvoiceEntities().getSqSubTypesReferenceOrCombined();

                // Same condition as SQMAT. The query uses the stored last year and week of the
                // status quo mats, with reference subtypes when that flag is set.
                if (isInvoiceLineTypeDefined(1) && invoiceHeader.getNextPeriodStartDate() != null) {
                    if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                        sqMatInCirculationLinesForAdvance = pdSQMatInCirculation.getLinesToInvoiceForCustomer(
                                invoiceHeader.getCustomer().getID(), checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                                null, null, lastYearSQMats, lastWeekSQMats, useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined, custActivities);
                    } else {
                        sqMatInCirculationLinesForAdvance = pdSQMatInCirculation.getLinesToInvoiceForCustomer(
                                invoiceHeader.getCustomer().getID(), checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                                null, null, lastYearSQMats, lastWeekSQMats, useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
                    }
                    writeDebugMessage(3, "SQMatsInCirculationLinesInAdvance: " + sqMatInCirculationLinesForAdvance.size() + " lines found, start date: " + fromDateStartWeek + " to date " + toDateEndWeek);
                }

                return sqMatInCirculationLinesForAdvance;

            case SQMAX:
                Date toDateEndWeekMaxItem = toDateEndWeek;
                // With the BDE module, no advance period, and an end date whose weekday is at or
                // after the converted Java weekday 5, the range ends at the header end date
                // instead of the day before the start.
                if (getSettingOrModule().hasModule(ABSModules.BDE) && invoiceHeader.getNextPeriodStartDate() == null && ABSDateUtils.getABSDayOfWeek(endDate) >= ABSDateUtils.fromJavaToABSDayOfWeek(5)) {
                    toDateEndWeekMaxItem = invoiceHeader.getEndDate();
                }
                ArrayList<DTOSQMaxItemInCirculation> sqMaxItemLines = null;
                // Max-item lines need either the BDE or the RENTBASEDONMAX module together with
                // line type 1; otherwise null is returned.
                if ((getSettingOrModule().hasModule(ABSModules.BDE) || getSettingOrModule().hasModule(ABSModules.RENTBASEDONMAX)) && isInvoiceLineTypeDefined(1)) {
                    sqMaxItemLines = pdSQMaxItemInCirculation.getLinesToInvoiceForCustomer(
                            invoiceHeader.getCustomer().getID(), checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, fromDateStartWeek, toDateEndWeekMaxItem, custActivities);
                        writeDebugMessage(3, "SQMaxItemInCirculationLines: " + sqMaxItemLines.size() + " lines found, start date: " + fromDateStartWeek + " to date " + toDateEndWeekMaxItem);
                }
                return sqMaxItemLines;

            case SALESHISTORYLINES:
                ArrayList<GarmentSalesHistory> salesHistoryLines = pdGarmentSalesHistory.getLinesToInvoice(checkInvoicedBU ? param.getInvoiceBU() : null, customer, startDate, endDate, param.isTgForecastGen(), custActivities);
                // Sales history lines are ordered with ComparatorSalesHistoryLines before they are
                // returned.
                Collections.sort(salesHistoryLines, new ComparatorSalesHistoryLines());
                return salesHistoryLines;

            case REPAIRLINES:
                return pdRepairHistory.getLinesToInvoice(checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit() : null, customer, startDate, endDate, custActivities);

            case SQWEARERINVENTORY_LAST:
                return getSQWearerInventoryLast(customer, hasInvoicePerActivity, custActivities, fromDateStartWeek, toDateEndWeek);

            case SQWEARERINVENTORY_ALL:
                return getSQWearerInventoryAll(customer, checkInvoicedBU, hasInvoicePerActivity, custActivities, fromDateStartWeek, toDateEndWeek);

            case WEARERINVENTORIES_WITH_MOVEMENTS:
                //create the movements for temporary rent stops before reading the movements of the month
                pdWearerInventoryMovement.insertMovementsForTemporayRentStops(customer.getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), true);
                pdWearerInventoryMovement.insertMovementsForTemporayRentStops(customer.getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), false);
                return pdWearerInventoryMovement.getMovementsInMonthForCustomer(invoiceHeader.getEndDate(), customer.getID());

            default:
                throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " + this.getClass().getName() + ".collect method");
        }
    }

    /**
     * Applies the flagged-activity rule of the SQSTOCKCHARGE case to fee-type-1 stock charges.
     * Lines for all BU-invoiced activities are returned when the flagged activity is in this
     * invoice's filter. An empty list is returned when there is a filter without it, and the
     * filter is passed as it is when there is no flagged activity or no filter.
     */
    private Collection<?> getLinesToInvoiceForCustomerStockChargeFeeType1(Customer customer,long invoiceBuId, ArrayList<CustomerActivities> custActivities,Date startDate, Date endDate) throws ServerArchipelException {
        Collection<?> resultList;
        ArrayList customerActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(), invoiceBuId, null, -1, -1);

        long activityIDWithIncludeNotActivityRelCharges = getActivityIDWithIncludeNotActivityRelCharges(customerActivities);
        boolean isCustomerIncludedInList = isCustomerIncludedInList(custActivities,activityIDWithIncludeNotActivityRelCharges);
        if (activityIDWithIncludeNotActivityRelCharges != -1 && custActivities != null && !custActivities.isEmpty()) {
            if (activityIDWithIncludeNotActivityRelCharges != -1 && isCustomerIncludedInList) {
                resultList = pdSQStockCharge.getLinesToInvoiceForCustomerStockChargeFeeType1(customer.getID(), invoiceBuId, startDate, endDate, customerActivities);
            }else {
                return new ArrayList();
            }
        }else {
            resultList =  pdSQStockCharge.getLinesToInvoiceForCustomerStockChargeFeeType1(customer.getID(), invoiceBuId, startDate, endDate, custActivities);
        }
        return resultList;
    }

    /**
     * Returns the activity ID of the first entry, in list order, that has the
     * include-not-activity-related flag, or -1 when none has it. The list must not be null.
     */
    public long getActivityIDWithIncludeNotActivityRelCharges(ArrayList customerActivities) {
        for (Iterator it = customerActivities.iterator(); it.hasNext(); ) {
            CustomerActivities ca = (CustomerActivities) it.next();
            if (ca.isIncludeNotActivityRelCharges()) {
                return ca.getActivity().getID();
            }
        }
        return -1;
    }

    /**
     * Returns true when any entry's activity ID equals the given ID, and false for a null or empty
     * list. It checks activities even though the name speaks of the customer.
     */
    public boolean isCustomerIncludedInList(ArrayList custActivities, long activityIDWithINCLUDENOTACTIVITYRELCHARGES) {
        if (custActivities != null && !custActivities.isEmpty()) {
            for (Iterator it2 = custActivities.iterator(); it2.hasNext(); ) {
                CustomerActivities ca = (CustomerActivities) it2.next();
                if (ca.getActivity().getID() == activityIDWithINCLUDENOTACTIVITYRELCHARGES) {
                    return true;
                }
            }
        }
        return false;
    }

     /**
      * Wearer inventory lines for the whole week range, filtered by BU and activities as
      * getSqWearerInventoryRetrievalDTO sets them up.
      */
     private Collection<SQWearerInventoryForInvoiceDTO> getSQWearerInventoryAll(Customer customer, boolean checkInvoicedBU, boolean hasInvoicePerActivity, ArrayList<CustomerActivities> custActivities, Date fromDateStartWeek, Date toDateEndWeek) throws ServerArchipelException {
        SQWearerInventoryRetrievalDTO paramDTO = getSqWearerInventoryRetrievalDTO(customer, checkInvoicedBU, hasInvoicePerActivity, custActivities, fromDateStartWeek, toDateEndWeek);
        return pdSQWearerInventory.getLinesToInvoiceForCustomerAndPeriod(paramDTO);
    }

    /**
     * Reads wearer inventory from the last status quo headers of type 16 for the invoice BU.
     * Frequencies 112 and 115 and monthly price 1 look at a single day: the last day of the month
     * before the advance start when an advance exists, or else the month before toDateEndWeek. For
     * example, an advance starting in month M gives the last day of month M−1. Other frequencies
     * search the week range.
     */
    private Collection<SQWearerInventoryForInvoiceDTO> getSQWearerInventoryLast(Customer customer, boolean hasInvoicePerActivity, ArrayList<CustomerActivities> custActivities, Date fromDateStartWeek, Date toDateEndWeek) throws ServerArchipelException {
        List<Long> lastStatusQuoHeaderWearerInventory = null;
        Date lastInvoicedDate = toDateEndWeek;
        String errorMessage;
        if (invoiceHeader.getInvoiceFrequency().getID() == 112L ||
                invoiceHeader.getInvoiceFrequency().getID() == 115L ||
        isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {

           lastInvoicedDate = param.getFromDateInAdvance() != null ?
                   ABSDateUtils.getLastMonthDate(Date.valueOf(param.getFromDateInAdvance().toLocalDate().minusMonths(1))) :
                   ABSDateUtils.getLastMonthDate(ABSDateUtils.getDatePlusMonths(toDateEndWeek, -1));
            lastStatusQuoHeaderWearerInventory = pdStatusQuoHeader.getLastSQsForSQType(16, invoiceHeader.getInvoiceBusinessUnit().getID(), lastInvoicedDate, lastInvoicedDate);
            errorMessage = MessageFormat.format(res.getString("msgNoStatusQuoHeaderFoundForDate"), lastInvoicedDate);
        } else {
            lastStatusQuoHeaderWearerInventory = pdStatusQuoHeader.getLastSQsForSQType(16, invoiceHeader.getInvoiceBusinessUnit().getID(), fromDateStartWeek, toDateEndWeek);
            errorMessage = MessageFormat.format(res.getString("msgNoStatusQuoHeaderFoundForPeriod"), fromDateStartWeek.toLocalDate(), toDateEndWeek.toLocalDate());
        }

        // A null result is logged with the period message and ends invoicing with an
        // InvoiceGenerationException.
        if (lastStatusQuoHeaderWearerInventory == null) {
            writeErrorLOG(errorMessage);
            throw new InvoiceGenerationException("");
        }
        // The retrieval ignores the BU check, has no start date and ends at the date worked out
        // above.
        SQWearerInventoryRetrievalDTO paramDTO = getSqWearerInventoryRetrievalDTO(customer, false, hasInvoicePerActivity, custActivities, null, lastInvoicedDate);
        return pdSQWearerInventory.getLinesToInvoiceForCustomerAndSQHeader(lastStatusQuoHeaderWearerInventory, paramDTO);
    }

    /**
     * The customer ID always comes from invoiceHeader; the customer argument is used only for its
     * per-activity split flag. The activity IDs are set only for split customers with a non-null
     * activity list.
     */
    private SQWearerInventoryRetrievalDTO getSqWearerInventoryRetrievalDTO(Customer customer, boolean checkInvoicedBU, boolean hasInvoicePerActivity, ArrayList<CustomerActivities> custActivities,
                                                                           Date fromDateStartWeek, Date toDateEndWeek) {
        SQWearerInventoryRetrievalDTO paramDTO = new SQWearerInventoryRetrievalDTO();
        paramDTO.setCustomerID(invoiceHeader.getCustomer().getID());
        if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity() && custActivities != null) {
            paramDTO.setActivityIDList(custActivities.stream()
                    .map(custActivity -> custActivity.getActivity().getID())
                    .collect(Collectors.toList()));
        }
        paramDTO.setInvoiceBusinessUnitID(checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1);
        paramDTO.setFromDate(fromDateStartWeek);
        paramDTO.setToDate(toDateEndWeek);
        return paramDTO;
    }

    /**
     * Removes duplicate delivery notes, judged by contains. For capped clients every note is kept.
     * For other clients, only notes whose client invoice category has invoiceLabels 0 are kept;
     * for example, a note with invoiceLabels 1 is dropped.
     */
    private ArrayList getCDNForLabels(boolean customerIsCappedClientInvoice, ArrayList cdnForPrintQueResLabel) {
        ArrayList cDelNotesForLabels = new ArrayList();
        for (Iterator it = cdnForPrintQueResLabel.iterator(); it.hasNext(); ) {
            ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
            if (customerIsCappedClientInvoice && !cDelNotesForLabels.contains(cdn)) {
                cDelNotesForLabels.add(cdn);
            } else if (!cDelNotesForLabels.contains(cdn)) {
                if (cdn.getClient().getBillingInfo().getInvoiceCategory().getInvoiceLabels() == 0) {
                    cDelNotesForLabels.add(cdn);
                }

            }
        }
        return cDelNotesForLabels;
    }

    /**
     * Keeps the client delivery notes whose client invoice category has invoiceTo other than 1 and
     * that are not already held. Notes of the lines are added before the header notes, and the
     * collected notes feed the CLIENTDELNOTESPCHARGE collection.
     */
    public void fillCDNForCustomerSpecialCharge(ArrayList<ClientDeliveryNote> cdnHeaders, ArrayList<ClientDeliveryNoteLine> cdnLines) {
        for (ClientDeliveryNoteLine cdnl : cdnLines) {
            if (cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() != 1 && !cDelNotesForCustomerSpCharges.contains(cdnl.getClientDeliveryNote())) {
                cDelNotesForCustomerSpCharges.add(cdnl.getClientDeliveryNote());
            }
        }
        for (ClientDeliveryNote cdn : cdnHeaders) {
            if (cdn.getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() != 1 && !cDelNotesForCustomerSpCharges.contains(cdn)) {
                cDelNotesForCustomerSpCharges.add(cdn);
            }
        }
    }

    @Override
    protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
    }

    /**
     * Taken from index 0 of the [flag, activities] list built in
     * getCustomerActivitiesForDifferentInvoice; the CLIENTDELNOTESPCHARGE case reads it.
     */
    private boolean includeNotRelatedCharge;
    private boolean theSameCustomer;

    /**
     * Works out the arrear period for the customer and may move the advance start. It returns
     * false when the customer must not be invoiced, for reasons such as an advance period already
     * covered, activity cut-offs past the run cut-off, missing cut-off dates, an existing or
     * unfinished invoice, or a restore credit that is not settled. The finally block writes the
     * start date, end date and invoiceCustomer to invoiceEntities on every exit, including early
     * false returns.
     */
    private boolean setRelatedDates(Customer customer, ArrayList custActivities) throws ServerArchipelException {
        //verify if customer has been invoiced. If, so, till what date and if the previos invoice was in advance
        Date cutOffDate = param.getCutOffDate();
        Date startDate = null;
        Date endDate = null;

        boolean checkInvoicedBU = getSettingOrModule().isCheckInvoicedBU();

        boolean hasInvoicePerActivity = hasModule(ABSModules.INVOICEPERACTIVITY);
        boolean isInvoicedPerActivity = hasInvoicePerActivity && customer.isSplitInvoicesPerActivity();
        boolean invoiceCustomer = true;
        try {
            writeMessageLOG("Process Activities for customer : " + customer.getNumber());
            // With no activities given, every activity the invoice BU invoices for the customer is
            // loaded.
            if (custActivities == null || custActivities.isEmpty()) {
                custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(), param.getInvoiceBU().getID(), null, -1, -1);
            }
            // The previous invoice is searched by BU only when the invoiced BU is checked, and by
            // activities only for per-activity split customers.
            InvoiceHeader previousIH = pdInvoiceHeader.getPreviousGeneratedInvoice(customer.getID(), -1, null, false,
                    checkInvoicedBU ? param.getInvoiceBU().getID() : -1, (isInvoicedPerActivity ? custActivities : null), true);
            // The previous invoice is kept only when its in-advance period reaches the cut-off
            // date; an in-arrear previous invoice (no next period end date) is always kept.
            if (previousIH != null && ABSDateUtils.compareSQLDates(previousIH.getNextPeriodEndDate(), cutOffDate) < 0) {
                previousIH = null;
            }
            invoiceEntities.setPreviousIH(previousIH);

            //check if the current customer has been already invoiced in advance beyond the selected advance period
            if (param.getFromDateInAdvance() != null && previousIH != null && previousIH.getNextPeriodEndDate() != null
                    && !hasModule(ABSModules.CORRECTIONSINVOICESINADVANCE)
                    && ABSDateUtils.compareSQLDates(param.getFromDateInAdvance(), previousIH.getNextPeriodEndDate()) <= 0) {
                writeWarningLOG(res.getString("msgNoInvGen") + " " + customer.getNumber() + ","
                        + res.getString("msgRentInAdvStillB") + " " + previousIH.getNextPeriodEndDate());
                invoiceCustomer = false;
                if (!param.isPwbClients()) {
                    if (hasInvoicePerActivity)
                        return false;
                    addToLog(parentInvoiceGenerator.getLogNotInvoicedCustomers(),
                            customer.getNumber() + LOG_SEPARATOR
                            + customer.getName() + LOG_SEPARATOR
                            + pdCustomer.getLastInvoiceDate(customer.getID())
                            + LOG_SEPARATOR + res.getString("msgRentInAdvStillB") + " " + previousIH.getNextPeriodEndDate(),
                            3);

                    parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
                    return false;
                }
            }

            //verify if this customer was in advance till some date which is the same with cut off date
            // or with an advanced moved to cover previous periods
            boolean defaultBUisProcessBU = false;
            if (custActivities != null) {
                String activitiesCode = "";
                Date activityCutOffDate = null;

                for (Iterator it = custActivities.iterator(); it.hasNext();) {

                    CustomerActivities custActivity = (CustomerActivities) it.next();
                    writeMessageLOG("Activities are separated on invoices : " + String.valueOf(custActivity.isSeparateInvoice()));
                    writeMessageLOG("Customer is split by reference : " + String.valueOf(customer.getSplitInvoices() == 5));

                    // An activity whose cut-off is on or after the run cut-off is a special case;
                    // correction-invoice runs require it to be strictly after.
                    if (custActivity.getCutOffDate() != null &&
                            (param.isCalledFromCreateCorrectionInvoice() ?
                                    ABSDateUtils.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) > 0 :
                                    ABSDateUtils.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) >= 0)) {
                        // Not yet invoiced in advance and an advance is requested: for example, an
                        // activity cut-off on day 31 and a run cut-off on day 30 make both the
                        // start and the cut-off day 32, and the arrear period is skipped.
                        if (((previousIH != null && previousIH.getNextPeriodStartDate() == null) || previousIH == null) && param.getFromDateInAdvance() != null) {
                            //not yet invoiced in advance: start the day after the activity cut off date
                            cutOffDate = ABSDateUtils.getDatePlusDays(custActivity.getCutOffDate(), 1);
                            startDate = cutOffDate;
                            invoiceEntities.setDoNotProcessInArrearPeriod(true);

                        } else if (!param.isGenerateRevenueInvoices() && isInvoicedPerActivity && param.getFromDateInAdvance() == null) {
                            if (custActivity.getCutOffDate() != null && ABSDateUtils.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) >= 0) {
                                activitiesCode += ("".equals(activitiesCode) ? "" : ", ") + custActivity.getActivity().getCode();
                                if (activityCutOffDate == null) {
                                    activityCutOffDate = custActivity.getCutOffDate();
                                }
                            }
                        } else {
                            // In all other cases the customer is rejected with a log entry, unless
                            // the run moves from in advance to in arrear. The rejection also does
                            // not apply to a per-activity module with an equal cut-off and an
                            // advance requested.
                            if (!hasInvoicePerActivity || ABSDateUtils.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) != 0 ||
                                    param.getFromDateInAdvance() == null) {
                                if (!param.isFromInAdvanceToInArrear()) {
                                    writeMessageLOG(res.getString("msgCustomerInvTill") + " " + custActivity.getCutOffDate() + "; " +
                                            res.getString("msgNoInvGen"));
                                    addToLog(parentInvoiceGenerator.getLogNotInvoicedCustomers(),
                                            customer.getNumber() + LOG_SEPARATOR
                                            + customer.getName() + LOG_SEPARATOR
                                            + pdCustomer.getLastInvoiceDate(customer.getID())
                                            + LOG_SEPARATOR + res.getString("msgCustomerInvTill") + " " + custActivity.getCutOffDate(),
                                            3);
                                    parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
                                    return false;
                                }
                            }

                        }
                    }
                    // The advance period must start after the arrear period. With the arrear
                    // period skipped it starts at the moved cut-off; otherwise it starts the day
                    // after the cut-off.
                    if (param.getFromDateInAdvance() != null && cutOffDate != null &&
                            ABSDateUtils.compareSQLDates(param.getFromDateInAdvance(), cutOffDate) <= 0) {

                        // For example, an advance start on day 1 and a cut-off on day 5 move the
                        // advance start to day 6, or to day 5 when the arrear period is skipped.
                        param.setFromDateInAdvance(invoiceEntities.isDoNotProcessInArrearPeriod() ?
                                cutOffDate : ABSDateUtils.getDatePlusDays(cutOffDate, 1));
                        writeMessageLOG("In advance period changed : " + param.getFromDateInAdvance() + " / " + param.getToDateInAdvance());
                    }
                    // Each activity's processing BU is appended to its list in the entities map,
                    // so an activity seen twice gets the BU twice.
                    ArrayList allProcessingBU = null;
                    if (!invoiceEntities.getAllProcessingBUPerActivity().containsKey(custActivity.getActivity())) {
                        allProcessingBU = new ArrayList();
                    } else {
                        allProcessingBU = (ArrayList) invoiceEntities.getAllProcessingBUPerActivity().get(custActivity.getActivity());
                    }

                    allProcessingBU.add(custActivity.getProcessBusinessUnit());
                    if (!defaultBUisProcessBU && custActivity.getProcessBusinessUnit().getID() == customer.getDefaultBU().getID()) {
                        defaultBUisProcessBU = true;
                    }
                    invoiceEntities.getAllProcessingBUPerActivity().put(custActivity.getActivity(), allProcessingBU);
                }
                if (!"".equals(activitiesCode)) {
                    writeWarningLOG(res.getString("msgActivitiesInvoicedTill1") + " " + activitiesCode + " " + res.getString("msgActivitiesInvoicedTill2") + " "
                            + customer.getNumber() + " " + res.getString("msgActivitiesInvoicedTill3") + " " + activityCutOffDate + " " + res.getString("msgActivitiesInvoicedTill4"));
                    return false;
                }
            }
            // When no activity moved the start: with no invoiced-till date, the customer's active
            // date is used, but any activity without a cut-off date rejects the customer.
            // Otherwise the start is the day after the minimum invoiced-till date. A correction
            // invoice whose cut-off equals that minimum starts on the minimum itself.
            if (startDate == null) {

                Date minDate = utilityBean.calculateMinInvoicedTillDate(custActivities);

                if (minDate == null) {
                    startDate = customer.getDateActive();
                    if (custActivities != null) {
                        for (Iterator it = custActivities.iterator(); it.hasNext(); ) {
                            CustomerActivities custActivity = (CustomerActivities) it.next();
                            if (custActivity.getCutOffDate() == null) {
                                writeErrorLOG(res.getString("Customer") + " " + customer.getNumber() + ": " + res.getString("msgActivity") + " " + custActivity.getActivity().getCode() + " " + res.getString("msgNoCutOffDate"));
                                if (!hasInvoicePerActivity) {
                                    addToLog(parentInvoiceGenerator.getLogNotInvoicedCustomers(),
                                            customer.getNumber() + LOG_SEPARATOR
                                            + customer.getName() + LOG_SEPARATOR
                                            + pdCustomer.getLastInvoiceDate(customer.getID())
                                            + LOG_SEPARATOR + "No cut off date defined",
                                            3);

                                    parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
                                }
                                return false;
                            }
                        }
                    }

                } else {
                    writeDebugMessage(1, res.getString("Customer") + " " + customer.getNumber() + ": Min Invoiced Till Date from Customer Activities" + minDate);
                    if (param.isCalledFromCreateCorrectionInvoice() && ABSDateUtils.compareSQLDates(cutOffDate, minDate) == 0) {
                        startDate = minDate;
                    } else {
                        startDate = ABSDateUtils.getDatePlusDays(minDate, 1);
                    }
                }
            }

            // The end date is the inactive date only when INVOICEINACTIVECUSTOMER is 1 or 2, the
            // type is not 4, and the customer is inactive before the cut-off. Otherwise it is
            // chosen below and never falls before the start. For example, a start on day 10 with a
            // cut-off on day 5 gives an end on day 10.
            if (getSettingOrModule().getIntSystemSetting("INVOICEINACTIVECUSTOMER") != 2
                    && getSettingOrModule().getIntSystemSetting("INVOICEINACTIVECUSTOMER") != 1
                    || (parameters.getInvoiceType() == 4) || ((ABSDateUtils.compareSQLDates(customer.getDateInactive(), cutOffDate)) >= 0)) {
                // A skipped arrear period ends the day before the moved cut-off. An advance run
                // without invoicing per activity ends the day before the advance start.
                if (invoiceEntities.isDoNotProcessInArrearPeriod()){
                    endDate = ABSDateUtils.getDatePlusDays(cutOffDate, -1);
                }else if (param.getFromDateInAdvance() != null && !getSettingOrModule().isInvoicePerActivity()) {
                    Date cutOffDateInadvance = ABSDateUtils.getDatePlusDays(param.getFromDateInAdvance(), -1);
                    endDate = (ABSDateUtils.compareSQLDates(cutOffDateInadvance, startDate) < 0) ? startDate : cutOffDateInadvance;
                } else {
                    endDate = (ABSDateUtils.compareSQLDates(cutOffDate, startDate) < 0) ? startDate : cutOffDate;
                }
            } else {
                endDate = customer.getDateInactive();
            }
            // For per-activity split customers, a start after the end means the period is already
            // invoiced past the selected cut-off, so the customer is rejected.
            if (isInvoicedPerActivity && ABSDateUtils.compareSQLDates(startDate, endDate) > 0) {
                writeWarningLOG(res.getString("Customer") + " " + customer.getNumber() + ":  is invoiced till " + ABSDateUtils.getDatePlusDays(startDate, -1)
                        + ", but selected cut off date is " + endDate + ": No invoice created! ");
                if (!hasInvoicePerActivity) {
                    addToLog(parentInvoiceGenerator.getLogNotInvoicedCustomers(),
                            customer.getNumber() + LOG_SEPARATOR
                            + customer.getName() + LOG_SEPARATOR
                            + pdCustomer.getLastInvoiceDate(customer.getID())
                            + LOG_SEPARATOR + "Wrong cut off date",
                            3);

                    parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
                }
                return false;
            }

            // mark the customer when customer budgets are defined for the period

            if ((hasModule(ABSModules.TEXTILECONTROLLING) || hasModule(ABSModules.BUDGETMGMTINVOICING)) && isInvoiceLineTypeDefined(31) &&
                    pdCustomerBudgetDefinition.existsCustomerBudgetDefForCust(customer.getID(), startDate, endDate))
                customer.setCustomerBudgetDef(true);

            //check if there is already an invoice. If so, stop the invoicing
            if (!param.isCalledFromCreateCorrectionInvoice()) {

                long existingInvoiceHeaderNr = 0;
                if (isInvoicedPerActivity) {
                    existingInvoiceHeaderNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(),
                            checkInvoicedBU ? param.getInvoiceBU().getID() : -1, startDate, (invoiceEntities.isDoNotProcessInArrearPeriod()) ? startDate : endDate, custActivities);
                } else {
                    existingInvoiceHeaderNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(),
                            checkInvoicedBU ? param.getInvoiceBU().getID() : -1,
                            startDate, (invoiceEntities.isDoNotProcessInArrearPeriod()) ? startDate : endDate, null);
                }

                if (existingInvoiceHeaderNr > -1) {
                    writeErrorLOG(res.getString("Customer") + " " + customer.getNumber() + "," + res.getString("no_invoice_created") + ","
                            + res.getString("invoice_already") + ": " + existingInvoiceHeaderNr);
                    invoiceCustomer = false;
                    if (!param.isPwbClients() && !hasInvoicePerActivity) {
                        addToLog(parentInvoiceGenerator.getLogNotInvoicedCustomers(),
                                customer.getNumber() + LOG_SEPARATOR
                                + customer.getName() + LOG_SEPARATOR
                                + pdCustomer.getLastInvoiceDate(customer.getID())
                                + LOG_SEPARATOR + res.getString("invoice_already"),
                                3);

                        parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
                    }
                    return false;
                }
            }

            // With the arrear period skipped, the end is the day before the moved start. For
            // example, a start on day 32 and an end on day 31 collapse to day 31 for both.
            if (invoiceEntities.isDoNotProcessInArrearPeriod() && ABSDateUtils.compareSQLDates(startDate, ABSDateUtils.getDatePlusDays(endDate, 1)) == 0) {
                startDate = endDate;
            }
            writeMessageLOG(res.getString("Invoice_Period_") + startDate + " / " + endDate);
            //check if there are not finalized invoices except those with type 2
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
            sc.addCondition("status", 1, Long.valueOf(invoiceEntities.getStatusInvoice().get("1").getID()), 9);
            sc.addCondition("invoiceType", 2, Long.valueOf(2L), 9);
            sc.addCondition("invoiceBusinessUnit", 1, Long.valueOf(param.getInvoiceBU().getID()), 9);
            if (isInvoicedPerActivity) {
                sc.addCondition("invoiceFrequency", 1, Long.valueOf(param.getInvoiceFrequency().getID()), 9);
            }

            boolean existNotFinalizedInvoice = pdInvoiceHeader.existsInvoice(sc);
            // Unfinished invoices block the customer only while the entities hold no first created
            // invoice.
            if (existNotFinalizedInvoice && invoiceEntities.getFirstInvoiceCreated() == null) {
                writeErrorLOG(res.getString("msgNotFinalizedInvoices") + " " + res.getString("msgNoInvGenPerCust"));
                if (!hasInvoicePerActivity) {
                    addToLog(parentInvoiceGenerator.getLogNotInvoicedCustomers(),
                            customer.getNumber() + LOG_SEPARATOR
                            + customer.getName() + LOG_SEPARATOR
                            + pdCustomer.getLastInvoiceDate(customer.getID())
                            + LOG_SEPARATOR + res.getString("msgNotFinalizedInvoices"),
                            3);

                    parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
                }
                invoiceCustomer = false;
                return false;
            }
            //check if there is a credit invoice for customer created from restoring invoices which cannot be settled
            if (invoiceCustomer && pdInvoiceHeader.existsCreditedRestoreInvWithUnsettledCredit(customer.getID(), checkInvoicedBU ? param.getInvoiceBU().getID() : -1)) {
                writeWarningLOG(res.getString("msgNoInvForCust") + " " + customer.getNumber() + " ! \n" + res.getString("msgTheCreditInv"));
                invoiceCustomer = false;
                if (!param.isPwbClients() && !hasInvoicePerActivity) {
                    addToLog(parentInvoiceGenerator.getLogNotInvoicedCustomers(),
                            customer.getNumber() + LOG_SEPARATOR
                            + customer.getName() + LOG_SEPARATOR
                            + pdCustomer.getLastInvoiceDate(customer.getID())
                            + LOG_SEPARATOR + res.getString("msgTheCreditInv"),
                            3);

                    parentInvoiceGenerator.incrementNoOfNotInvoicedCustomers();
                }
                return false;
            }

            return true;
        } finally {
            invoiceEntities.setStartDate(startDate);
            invoiceEntities.setEndDate(endDate);
            invoiceEntities.setInvoiceCustomer(invoiceCustomer);
        }
    }

    /**
     * Builds the invoice groups for the customer's activities. Each group is a two-element list:
     * an include-not-activity-related Boolean at index 0 and a list of activities at index 1. Null
     * is returned unless the run is for PWB customers with invoice type 1 or 4 or revenue
     * invoices, and also when no group could be built and no cut-off date was found.
     */
    public ArrayList getCustomerActivitiesForDifferentInvoice(ArrayList custActivities, Date fromDateInAdvance, InvoiceParametersForCustomerDTO custParams) throws ServerArchipelException {
        boolean isInvoicedPerActivity = hasModule(ABSModules.INVOICEPERACTIVITY) && custParams.getCustomer().isSplitInvoicesPerActivity();

        ArrayList customerActivitiesForDifferentInvoice = null;
        Date cutOffDateCA = null;

        if (((InvoiceParametersForPeriodicalInvoiceDTO) globalParam).isPwbCustomers() &&
                (custParams.getInvoiceType() == 1
                        || custParams.getInvoiceType() == 4
                        || ((InvoiceParametersForPeriodicalInvoiceDTO) globalParam).isGenerateRevenueInvoices())) {

            ArrayList customerActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(custParams.getCustomer().getID(), ((InvoiceParametersForPeriodicalInvoiceDTO) globalParam).getInvoiceBU().getID(),
                    null, -1, isInvoicedPerActivity ? ((InvoiceParametersForPeriodicalInvoiceDTO) globalParam).getInvoiceFrequency().getID() : -1);

            // The passed-in list is replaced by [flag, all activities]. The flag is true only for
            // per-activity split customers with at least one flagged activity. Without a
            // per-activity split, activities that have no cut-off date get the customer's active
            // date as their cut-off.
            if (customerActivities != null) {
                custActivities = new ArrayList();
                for (Iterator it = customerActivities.iterator(); it.hasNext(); ) {
                    CustomerActivities custActivity = (CustomerActivities) it.next();

                    if (!isInvoicedPerActivity && custActivity.getCutOffDate() == null) {
                        custActivity.setCutOffDate(custParams.getCustomer().getDateActive());
                    }
                    if (cutOffDateCA == null) {
                        cutOffDateCA = custActivity.getCutOffDate();
                    }
                    if (isInvoicedPerActivity) {
                        if (custActivity.isIncludeNotActivityRelCharges() && custActivities.isEmpty()) {
                            custActivities.add(custActivity.isIncludeNotActivityRelCharges());
                        }
                    }
                }
                if (custActivities.isEmpty()) {
                    custActivities.add(false);
                }
                custActivities.add(customerActivities);

            }
            // With no activities loaded, the flag comes from the passed-in list, or is false when
            // that list is null.
            includeNotRelatedCharge = custActivities != null ? (boolean) custActivities.get(0) : false;
            // Per-activity runs with a cut-off date and no advance date are split. All
            // non-separate activities are moved into one shared group with a flag from
            // verifyIncludeNotActivityRelated, and each separate activity gets its own group. For
            // example, A (separate), B and C give [[flagBC, [B, C]], [flagA, [A]]].
            if (isInvoicedPerActivity && fromDateInAdvance == null && globalParam != null &&
                    ((InvoiceParametersForPeriodicalInvoiceDTO) globalParam).getCutOffDate() != null &&
                    customerActivities != null && !customerActivities.isEmpty()) {
                Iterator it = customerActivities.iterator();
                customerActivitiesForDifferentInvoice = new ArrayList();
                ArrayList customerActivitiesCombinable = new ArrayList();
                ArrayList custActivitiesForDifferentInvoice = new ArrayList();
                while (it.hasNext()) {
                    CustomerActivities custActivity = (CustomerActivities) it.next();
                    if (!custActivity.isSeparateInvoice()) {
                        customerActivitiesCombinable.add(custActivity);
                        // Removing through the iterator also shrinks the list held at index 1 of
                        // custActivities, because both refer to the same list.
                        it.remove();
                    }
                }
                if (!customerActivitiesCombinable.isEmpty()) {
                    custActivitiesForDifferentInvoice.add(0, verifyIncludeNotActivityRelated(customerActivitiesCombinable));
                    custActivitiesForDifferentInvoice.add(1, customerActivitiesCombinable);
                    customerActivitiesForDifferentInvoice.add(custActivitiesForDifferentInvoice);
                }

                for (it = customerActivities.iterator(); it.hasNext(); ) {
                    custActivitiesForDifferentInvoice = new ArrayList();
                    CustomerActivities custActivity = (CustomerActivities) it.next();
                    custActivitiesForDifferentInvoice.add(0, custActivity.isIncludeNotActivityRelCharges());
                    ArrayList ca = new ArrayList();
                    ca.add(custActivity);
                    custActivitiesForDifferentInvoice.add(1, ca);
                    customerActivitiesForDifferentInvoice.add(custActivitiesForDifferentInvoice);
                }

            }

            // When no groups were built but a cut-off date was found, the single [flag, all
            // activities] list becomes the only group.
            if (customerActivitiesForDifferentInvoice == null && cutOffDateCA != null) {
                customerActivitiesForDifferentInvoice = new ArrayList();
                customerActivitiesForDifferentInvoice.add(custActivities);
            }
        }
        return customerActivitiesForDifferentInvoice;
    }

    public boolean isIncludeNotRelatedCharge() {
        return includeNotRelatedCharge;
    }

    /**
     * Returns true for a null list and false for an empty one. Otherwise it returns true as soon
     * as one activity carries the include-not-activity-related flag, logging that activity's code.
     */
    private boolean verifyIncludeNotActivityRelated(ArrayList activityGroups) {
        if (activityGroups == null) {
            return true;
        }
        if (activityGroups.isEmpty()) {
            return false;
        }
        for (Iterator it = activityGroups.iterator(); it.hasNext(); ) {
            CustomerActivities cua = (CustomerActivities) it.next();
            if (cua.isIncludeNotActivityRelCharges()) {
                writeMessageLOG("Activity code : " + cua.getActivity().getCode() + " has includeNotActivityRelCharges = Y");
                return true;
            }
        }
        return false;
    }

    /**
     * Puts each separately invoiced activity in a group of its own, in list order, and places all
     * other activities in one group added last. For example, [A separate, B, C separate] gives
     * [[A], [C], [B]]. A null or empty input returns null.
     */
    private ArrayList createActivityGroups(ArrayList custActivities) {
        ArrayList activityGroups = new ArrayList();
        ArrayList activityGroupNonSeparteInvoice = new ArrayList();
        if (custActivities != null && !custActivities.isEmpty()) {
            for (Iterator it = custActivities.iterator(); it.hasNext(); ) {
                ArrayList activityGroupSeparteInvoice = new ArrayList();
                CustomerActivities cua = (CustomerActivities) it.next();
                if (cua.isSeparateInvoice()) {
                    writeMessageLOG("Activity code : " + cua.getActivity().getCode() + " is separated invoiced");
                    activityGroupSeparteInvoice.add(cua);
                    activityGroups.add(activityGroupSeparteInvoice);
                } else {
                    writeMessageLOG("Activity code : " + cua.getActivity().getCode() + " is not separated invoiced");
                    activityGroupNonSeparteInvoice.add(cua);
                }
            }
            if (activityGroupNonSeparteInvoice != null && !activityGroupNonSeparteInvoice.isEmpty()) {
                activityGroups.add(activityGroupNonSeparteInvoice);
            }
            return activityGroups;
        }
        return null;
    }

    public boolean isTheSameCustomer() {
        return theSameCustomer;
    }

    public void setTheSameCustomer(boolean theSameCustomer) {
        this.theSameCustomer = theSameCustomer;
    }

    /**
     * Stores the helper dates that collect uses for its week range, and the delivery dates, for
     * the period in invoiceEntities; nothing is done when either period date is null. For LLG
     * companies the helper dates are the occurrences of weekday 7 in the period; otherwise they
     * are the end-of-week dates.
     */
    private void setHelperDatesAndVisitDates(Customer customer) {
        if (invoiceEntities.getStartDate() == null || invoiceEntities.getEndDate() == null) {
            return;
        }
        ArrayList helperDates = null;
        if (getSettingOrModule().isForCompanyLLG()) {
            helperDates = ABSServerUtils.getWeekDayOccurrencesInInterval(invoiceEntities.getStartDate(), invoiceEntities.getEndDate(), 7);
        } else {
            helperDates = ABSDateUtils.calculateAllEndOfWeekDates(invoiceEntities.getStartDate(), invoiceEntities.getEndDate());
        }
        invoiceEntities.setHelperDates(helperDates);
        //		create delivery calendar dates - invoiceEntities.getHelperDates() were the end of week dates.
        //		We need all dates
        ArrayList visitDates = null;
        // A failure while computing deliveries is only printed. The visit dates then stay null and
        // the number of deliveries becomes 0.
        try {
            //Calculate delivery dates
            visitDates = utilityBean.calculateDeliveries(this, customer, invoiceEntities.getStartDate(), invoiceEntities.getEndDate());
        } catch (ServerArchipelException e) {
            e.printStackTrace();
        }
        invoiceEntities.setVisitDates(visitDates);
        int noOfDeliveries = 0;
        noOfDeliveries = visitDates == null ? 0 : visitDates.size();
        writeDebugMessage(1, "Number Of Weeks=" + helperDates.size());
        writeDebugMessage(1, "Number Of Deliveries=" + noOfDeliveries);

        // The number of deliveries is stored on the customer parameters so line generators can
        // read it.
        getParam().setNoOfDeliveries(noOfDeliveries);

    }
}
