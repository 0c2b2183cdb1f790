package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesFromWO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Invoice of the sales and credit notes (work orders) of a customer in an invoice business unit, US: the sales lines of
 * the notes and the taxes. The notes invoiced are marked with the invoice.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorSalesNoteUS extends AbstractCustomerInvoiceGenerator<Customer> {

    @Override
    protected void doGenerateInvoiceLines(Customer customer) throws ServerArchipelException {
        // Taxes run after the sales lines, over them.
        Main.getBean(InvoiceLineSalesFromWO.class).doMainGenerateDirectLines(invoiceHeader);
        Main.getBean(InvoiceLineTaxes.class).doMainGenerateDirectLines(invoiceHeader);
    }

    @Override
    protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer customer,
            InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
        InvoiceHeader header = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, parameters,
                getInvoiceEntities().getDirectInvoiceFrequency());
        // A sales note invoice covers the invoice date only. The run's end date is set to the same
        // day.
        header.setEndDate(header.getInvoiceDate());
        // A positive invoice type from the parameters is kept; zero or a negative value falls back
        // to 1.
        header.setInvoiceType(parameters.getInvoiceType() > 0 ? parameters.getInvoiceType() : 1);
        getInvoiceEntities().setEndDate(header.getInvoiceDate());
        return header;
    }

    @Override
    protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters)
            throws ServerArchipelException {
        // The invoice gets the status with code "1" from the run's invoice statuses.
        invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
        return Main.getBean(InvoiceHeaderCreator.class).createInvoiceUS(invoiceHeader, invoiceEntities);
    }

    /** The notes invoiced, and their garment sales lines, are marked with the invoice. */
    @Override
    protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processed)
            throws ServerArchipelException {
        // The notes and their garment sales lines are marked from the same list, so both are
        // marked for the same notes.
        pdWorkOrder.setLinesToInvoiced(processed.getSalesAndCreditNotesInvoiced(), invoiceHeader);
        pdGarmentSalesHistory.setLinesToInvoicedForWO(processed.getSalesAndCreditNotesInvoiced(), invoiceHeader);
    }

    @Override
    protected void resetInvoiceEntities() {
        getInvoiceEntities().resetInvoiceEntitiesForCustomer();
    }

    /** Sales notes carry no loss credits. */
    @Override
    protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
        getInvoiceEntities().resetInvoiceEntitiesForCustomer();
    }

    @Override
    protected Collection<?> collect(CustomerCollection name) throws ServerArchipelException {
        switch (name) {
        case SALES_CREDIT_NOTELINES:
            // the notes given for this invoice
            return new ArrayList<>(getParam().getSalesNotes());
        case COSTCENTERS:
            return pdCostCenter.getInfoCollection(getParam().getCustomer().getID());
        default:
            // a sales note invoice bills only its notes
            return new ArrayList<>();
        }
    }
}
