package obvatia.bl.invgen.cust;

import obvatia.bl.delivery.Status;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.Main;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Invoicing of the customers of a route control (direct invoices at the route stop).
 */
public abstract class CustomerInvoiceGeneratorRouteControlParent extends AbstractCustomerInvoiceGenerator<RouteStop> {

    /** packing note status "delivered" */
    protected static final String PACKING_NOTE_DELIVERED = "30";

    /**
     * The delivered packing notes of the customer on this route control not invoiced yet (of the invoice business unit
     * when invoiced business units are checked), with their lines linked to the customer's product list.
     */
    @SuppressWarnings("unchecked")
    protected ArrayList<PackingNote> getDeliveryNotes(InvoiceParametersForCustomerDTO param, Customer customer, Date invoiceDate)
            throws ServerArchipelException {
        // If no packing note status "30" exists, the status list stays empty and is passed as it
        // is.
        ArrayList<Status> statuses = new ArrayList<>();
        Status delivered = getInvoiceEntities().getStatusPackingNote().get(PACKING_NOTE_DELIVERED);
        if (delivered != null) {
            statuses.add(delivered);
        }
        // The value is -1 when invoiced business units are not checked or no invoice business unit
        // is given.
        long invoiceBusinessUnitID = getSettingOrModule().isCheckInvoicedBU() && param.getInvoiceBU() != null ? param.getInvoiceBU().getID() : -1;
        // The value is -1 without a route control. The flag after the invoice date is true only
        // for a route control ID above 0.
        long routeControlID = param.getRouteControl() != null ? param.getRouteControl().getID() : -1;
        ArrayList<PackingNote> deliveryNotes = pdPackingNote.getNotInvoicedNotes(customer.getID(), statuses, invoiceBusinessUnitID, routeControlID,
                invoiceDate, false, false, routeControlID > 0, false);
        ArrayList<ProductListPerCustomer> plpcLines = new ArrayList<>();
        // The product list is collected first so the note lines can be linked to it. Passing true
        // drops the lines that find no product list line.
        plpcLines.addAll((Collection<? extends ProductListPerCustomer>) getInitialCollection(CustomerCollection.PLPC));
        Main.getBean(CustomerInvoiceUtillityBean.class).prepareDeliveryNoteLines(this, plpcLines, deliveryNotes, true);
        return deliveryNotes;
    }
}
