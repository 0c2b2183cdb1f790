/*
 * Builds and saves one customer's direct invoice at a route stop. collect supplies each named
 * collection that the line generators read. doGenerateInvoiceLines runs the generators in a fixed
 * order on the inherited invoiceHeader and then records the initial collections as processed.
 * saveInvoiceHeaderAndLines writes the header and its lines. updateProcessedCustomerCollection
 * then either numbers a sample invoice or marks the billed records invoiced. The header's end date
 * and the invoice entities' end date are both set to the invoice date.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.InvoiceLineAutoReplace;
import obvatia.bl.invgen.line.InvoiceLineEmblem;
import obvatia.bl.invgen.line.InvoiceLineFinanceCharge;
import obvatia.bl.invgen.line.InvoiceLineMinimum;
import obvatia.bl.invgen.line.InvoiceLineMiscellaneous;
import obvatia.bl.invgen.line.InvoiceLineRepair;
import obvatia.bl.invgen.line.InvoiceLineReplace;
import obvatia.bl.invgen.line.InvoiceLineRestocking;
import obvatia.bl.invgen.line.InvoiceLineSoilClean_Weighing;
import obvatia.bl.invgen.line.InvoiceLineSpecialCharge;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.rent.InvoiceLineRentWearer;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesFromWO;
import obvatia.bl.invgen.line.wash.InvoiceLineWashGenerator;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Direct invoice of a customer of a route control, EU: the services delivered at the stop (rent, wash, sales, replacements,
 * soil/clean weighing, emblems, repairs, miscellaneous and special charges, minimum, finance charge) and the taxes. The
 * delivery notes, weighing tickets and history lines billed are marked invoiced.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorRouteControlEU extends CustomerInvoiceGeneratorRouteControlParent {

    /** weighing ticket status "processed" */
    private static final String WEIGHING_TICKET_PROCESSED = "30";

    /**
     * The generators add their lines to the shared invoiceHeader one after another, so moving one
     * changes the order in which lines are created.
     */
    @Override
    protected void doGenerateInvoiceLines(RouteStop routeStop) throws ServerArchipelException {
        Main.getBean(InvoiceLineRentWearer.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineWashGenerator.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineSales.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineReplace.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineAutoReplace.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineSoilClean_Weighing.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineSalesFromWO.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineEmblem.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineRestocking.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineMiscellaneous.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineRepair.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineSpecialCharge.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineMinimum.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineFinanceCharge.class).doMainGenerateDirectLines(invoiceHeader);
        // taxes last, over all lines above
        Main.getBean(InvoiceLineTaxes.class).doMainGenerateDirectLines(invoiceHeader);
        // This runs after every generator, and the processed lists receive the whole initial
        // collections, not only the records a generator turned into lines.
        saveInitialCollectionsAsProcessed();
    }

    @Override
    protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer customer,
            InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
        // The header is built with the customer's direct invoice frequency from the invoice
        // entities.
        InvoiceHeader header = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, parameters,
                getInvoiceEntities().getDirectInvoiceFrequency());
        // a direct invoice covers the day of the stop
        header.setEndDate(header.getInvoiceDate());
        // The type is 9 for a sample invoice and 1 otherwise; updateProcessedCustomerCollection
        // branches on the same sample flag.
        header.setInvoiceType(parameters.isSampleInvoice() ? 9 : 1);
        // This keeps the invoice entities' end date equal to the header's end date, both being the
        // invoice date.
        getInvoiceEntities().setEndDate(header.getInvoiceDate());
        return header;
    }

    @Override
    protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters)
            throws ServerArchipelException {
        // The status keyed "1" in the invoice status map is set before
        // createInvoiceHeaderAndLinesEU writes the header and lines; that call receives this
        // generator and null as its last argument.
        invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
        return Main.getBean(InvoiceHeaderCreator.class).createInvoiceHeaderAndLinesEU(invoiceHeader, invoiceEntities, this, null);
    }

    /** A sample invoice only gets its sample number; otherwise what it billed is marked invoiced. */
    @Override
    protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processed)
            throws ServerArchipelException {
        // This branch reads the parameters field, not an argument. It returns before any note,
        // ticket or history line is marked, so this method leaves those records not invoiced.
        if (parameters.isSampleInvoice()) {
            pdInvoiceHeader.updateSampleInvoiceNumber(invoiceHeader);
            // After the sample number is updated, the header takes its own ID as its invoice
            // number.
            invoiceHeader.setInvoiceNumber(invoiceHeader.getID());
            return;
        }
        // The lists come from the processed argument. Soil and clean tickets go through the same
        // call on two separate lists.
        pdPackingNote.setDeliveryNotesToInvoiced(processed.getProcessedDeliveryNotes(), invoiceHeader);
        pdWeighingTicket.setWeighingTicketsToInvoiced(processed.getProcessedSoilTickets(), invoiceHeader);
        pdWeighingTicket.setWeighingTicketsToInvoiced(processed.getProcessedCleanTickets(), invoiceHeader);
        pdGarmentSalesHistory.setLinesToInvoiced(processed.getSalesHistoryLines(), invoiceHeader);
        pdMiscellaneousCharge.setLinesToInvoiced(processed.getMiscLines(), invoiceHeader);
        pdIssueHistory.setLinesToInvoiced(processed.getIssueHistories(), invoiceHeader);
        pdEmblemHistory.setLinesToInvoiced(processed.getEmblemHistories(), invoiceHeader);
        pdOutOfCirculationHistory.setLinesToInvoiced(processed.getRestockingLines(), invoiceHeader);
        pdRepairHistory.setLinesToInvoiced(processed.getRepairLines(), invoiceHeader);
    }

    @Override
    protected void resetInvoiceEntities() {
        getInvoiceEntities().resetInvoiceEntitiesForCustomer();
    }

    /** EU direct invoices credit no loss separately: the credits go on the periodical invoice. */
    @Override
    protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
        // The only step is the customer reset, the same call as resetInvoiceEntities; no second
        // header is created here.
        getInvoiceEntities().resetInvoiceEntitiesForCustomer();
    }

    /**
     * Every query is for the customer in the parameters as of the global invoice date. The
     * business unit and ticket status computed before the switch are shared by several cases.
     */
    @Override
    protected Collection<?> collect(CustomerCollection name) throws ServerArchipelException {
        InvoiceParametersForCustomerDTO param = getParam();
        Customer customer = param.getCustomer();
        Date invoiceDate = getGlobalParam().getInvoiceDate();
        long businessUnitID = session.getCurrentBusinessUnit().getID();
        Status processedTicket = getInvoiceEntities().getStatusWeighingTicket().get(WEIGHING_TICKET_PROCESSED);
        // When no processed ticket status exists, the ticket queries receive -1 as the status ID.
        long ticketStatusID = processedTicket == null ? -1 : processedTicket.getID();
        switch (name) {
        case PLPC:
            // Product list lines are read in the plant's language.
            return pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate, getInvoiceEntities().getPlantLanguage().getID());
        case DELIVERYNOTE:
            // The parent's getDeliveryNotes itself reads the PLPC collection to link the note
            // lines to the product list.
            return getDeliveryNotes(param, customer, invoiceDate);
        case WEARERINVENTORIES:
        case WEARERINVENTORIES_FOR_LOSS:
            // Both cases share one query, and only the last argument differs: it is true just for
            // WEARERINVENTORIES. Without a route control, the invoice date is passed in place of
            // the driving date.
            return pdWearerInventory.getWearerInvToInvoice(customer.getID(), invoiceDate, false,
                    param.getRouteControl() != null ? param.getRouteControl().getDrivingDate() : invoiceDate, false, null, param.isSampleInvoice(),
                    false, null, name == CustomerCollection.WEARERINVENTORIES);
        case WEIGHINGCATEGORYPERCUSTOMER:
            return pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceDate);
        case SOILTICKET:
            // Soil and clean tickets differ only in the boolean after the status ID, which is true
            // for soil and false for clean; the same holds for their lines below.
            return pdWeighingTicket.getNotInvoicedTickets(customer.getID(), ticketStatusID, true, businessUnitID, invoiceDate, true);
        case SOILTICKETLINES:
            return pdWeighingTicketLine.getLinesToInvoice(customer.getID(), ticketStatusID, true, businessUnitID, invoiceDate);
        case CLEANTICKET:
            return pdWeighingTicket.getNotInvoicedTickets(customer.getID(), ticketStatusID, false, businessUnitID, invoiceDate, true);
        case CLEANTICKETLINES:
            return pdWeighingTicketLine.getLinesToInvoice(customer.getID(), ticketStatusID, false, businessUnitID, invoiceDate);
        case SALESHISTORYLINES:
            return pdGarmentSalesHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
        case EMBLEMHISTORY:
            return pdEmblemHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
        case ISSUEHISTORY:
        case ISSUEHISTORY_FOR_SPECIALSIZECHARGE:
        case ISSUEHISTORY_FOR_EXCHANGECHARGE:
            // All three issue history collections are read with the same query.
            return pdIssueHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
        case RESTOCKINGLINES:
            return pdOutOfCirculationHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate, OutOfCirculationHistory.CHARGETYPE_RESTOCKING_FEE, false);
        case MISCLINES:
            return pdMiscellaneousCharge.getNotInvoicedLines(customer.getID(), 0, businessUnitID, invoiceDate);
        case REPAIRLINES:
            return pdRepairHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
        case ARTRANSACTION:
            // Outstanding transactions are read for the customer's debtor together with the
            // customer.
            return pdARTransaction.getOutstandCashDelayTransactions(customer.getDebtor().getID(), customer.getID());
        case COSTCENTERS:
            return pdCostCenter.getInfoCollection(customer.getID());
        case WERERINVENTORY_CREDITS:
            return pdWearerInventory.getAllWearerInventoriesWithCredits(customer.getID());
        case LASTPRODUCTPRICEUSED:
            return pdLastProductPriceUsed.getLinesToInvoice(customer.getID());
        case LASTCUSTOMERPRICEUSED:
            return pdLastCustomerPriceUsed.getLinesToInvoice(customer.getID());
        case LASTEMBLEMPRICEUSED:
            return pdLastEmblemPriceUsed.getLinesToInvoice(customer.getID());
        case LASTREPAIRPRICEUSED:
            return pdLastRepairPriceUsed.getLinesToInvoice(customer.getID());
        case LASTSPECIALCHARGEPRICEUSED:
            return pdLastSpecialChargePriceUsed.getLinesToInvoice(customer.getID());
        case LASTPREPCHARGEPRICEUSED:
            return pdLastPrepChargePriceUsed.getLinesToInvoice(customer.getID());
        default:
            // the other collections feed lines an EU direct invoice does not have
            return new ArrayList<>();
        }
    }

    /** Everything collected for the customer counts as billed by this invoice. */
    @SuppressWarnings("unchecked")
    private void saveInitialCollectionsAsProcessed() throws ServerArchipelException {
        // The raw Collection casts let addAll take whatever getInitialCollection returns, which is
        // why unchecked warnings are suppressed.
        ProcessedCustomerCollections processed = getInvoiceEntities().getProcessedInvoiceEntities();
        processed.getProcessedDeliveryNotes().addAll((Collection) getInitialCollection(CustomerCollection.DELIVERYNOTE));
        processed.getProcessedSoilTickets().addAll((Collection) getInitialCollection(CustomerCollection.SOILTICKET));
        processed.getProcessedCleanTickets().addAll((Collection) getInitialCollection(CustomerCollection.CLEANTICKET));
        processed.getSalesHistoryLines().addAll((Collection) getInitialCollection(CustomerCollection.SALESHISTORYLINES));
        processed.getMiscLines().addAll((Collection) getInitialCollection(CustomerCollection.MISCLINES));
        // Only the ISSUEHISTORY collection is added here, not the two other issue history
        // collections that collect fills by the same query.
        processed.getIssueHistories().addAll((Collection) getInitialCollection(CustomerCollection.ISSUEHISTORY));
        processed.getEmblemHistories().addAll((Collection) getInitialCollection(CustomerCollection.EMBLEMHISTORY));
        processed.getRestockingLines().addAll((Collection) getInitialCollection(CustomerCollection.RESTOCKINGLINES));
        processed.getRepairLines().addAll((Collection) getInitialCollection(CustomerCollection.REPAIRLINES));
    }
}
