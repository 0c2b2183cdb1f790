/*
 * Builds one soil ticket per invoice of a route control, so the driver knows what to pick up as
 * soil. doGenerate loads every invoice of the route control, attaches each invoice's stop, and
 * orders the invoices by stop number or by invoice number. It then hands each invoice to
 * createTicket. createTicket merges the rent and wash product lines by product, size and finishing
 * method. Only after at least one line is found does it delete the older ticket for that invoice
 * number, store the new ticket header, and then store its lines against the new header ID.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.invgen.InvoiceGeneratorDirectUS;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDSoilTicketLine;
import obvatia.dal.billing.PDStop;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Soil tickets of the direct invoices of a route control (US): per invoice one ticket, numbered with the invoice number,
 * listing per product, size and finishing method the rented or washed quantity the driver has to pick up as soil. A
 * ticket made before for the invoice is replaced. With the export option the tickets are stamped as exported.
 */
@Service
@Scope("prototype")
public class SoilTicketGenetaror implements MethodObject {

    /**
     * Only invoice lines whose type ID is one of these two become ticket lines; any other type is
     * skipped.
     */
    private static final long RENT_LINE_TYPE = 1;
    private static final long WASH_LINE_TYPE = 2;

    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDSoilTicket pdSoilTicket;
    private PDSoilTicketLine pdSoilTicketLine;
    private PDStop pdStop;

    /**
     * @param routeList the tickets are made in the order of the route list (stop number), else of the invoice numbers
     * @return the tickets made
     */
    public List<SoilTicket> doGenerate(InvoiceGeneratorDirectUS invoiceGenerator, RouteControl routeControl, boolean routeList,
            InvoiceParametersForDirectDTO param) throws ServerArchipelException {
        List<SoilTicket> tickets = new ArrayList<>();
        // A null param still makes tickets; only a given param with the soil ticket option off
        // returns the empty list.
        if (param != null && !param.isSoiltickets()) {
            return tickets;
        }
        List<InvoiceHeader> invoices = new ArrayList<>();
        // The lookup yields headers that carry only IDs, so each is loaded in full before its
        // stop, number and customer are read.
        for (InvoiceHeader id : pdInvoiceHeader.getInvoiceIDsForRouteControl(routeControl.getID())) {
            InvoiceHeader invoice = new InvoiceHeader(id.getID());
            pdInvoiceHeader.load(invoice);
            invoices.add(invoice);
        }
        // Keyed by invoice ID; an invoice without a stop, or with a stop ID of zero or less, gets
        // no entry here.
        Map<Long, Integer> stopNumbers = new LinkedHashMap<>();
        for (InvoiceHeader invoice : invoices) {
            if (invoice.getStop() != null && invoice.getStop().getID() > 0) {
                Stop stop = new Stop(invoice.getStop().getID());
                pdStop.loadInfo(stop);
                invoice.setStop(stop);
                stopNumbers.put(invoice.getID(), stop.getStopNumber());
            }
        }
        // In route list order an invoice without a stop sorts last through MAX_VALUE, and equal
        // stops fall back to invoice number. For example, invoices 105 (stop 3), 101 (no stop) and
        // 102 (stop 3) come out as 102, 105, 101; otherwise they come out as 101, 102, 105.
        invoices.sort(routeList ? Comparator.comparing((InvoiceHeader ih) -> stopNumbers.getOrDefault(ih.getID(), Integer.MAX_VALUE))
                .thenComparingLong(InvoiceHeader::getInvoiceNumber) : Comparator.comparingLong(InvoiceHeader::getInvoiceNumber));
        // One date is taken for the whole run, so every exported ticket gets the same export date;
        // without the export option the date stays null.
        Date today = Date.valueOf(LocalDate.now());
        boolean export = param != null && param.getExportsoilticket();
        for (InvoiceHeader invoice : invoices) {
            // Stop number 0 marks an invoice with no stop entry.
            SoilTicket ticket = createTicket(invoice, routeControl, stopNumbers.getOrDefault(invoice.getID(), 0), export ? today : null);
            if (ticket != null) {
                tickets.add(ticket);
                if (invoiceGenerator != null) {
                    invoiceGenerator.writeMessageLOG("\tSoil ticket " + ticket.getSoilTicketNumber() + " created");
                }
            }
        }
        return tickets;
    }

    /** @return the ticket of the invoice, null when it has no rent or wash lines */
    private SoilTicket createTicket(InvoiceHeader invoice, RouteControl routeControl, int stopNumber, Date exportDate) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("invoiceHeader", 1, Long.valueOf(invoice.getID()), 9);
        Map<String, SoilTicketLine> lines = new LinkedHashMap<>();
        for (InvoiceLine line : pdInvoiceLine.getCollection(sc)) {
            // The && pair groups before the ||, so a line is skipped when it is not a product
            // line, has no type, or has a type other than rent or wash.
            if (!(line instanceof InvoiceLineProduct) || line.getInvoiceLineType() == null
                    || line.getInvoiceLineType().getID() != RENT_LINE_TYPE && line.getInvoiceLineType().getID() != WASH_LINE_TYPE) {
                continue;
            }
            InvoiceLineProduct productLine = (InvoiceLineProduct) line;
            if (productLine.getProduct() == null) {
                continue;
            }
            // A missing size or finishing method counts as 0, so rent and wash lines of the same
            // product, size and finishing merge. For example, rent 10 and wash 4.6 of product 7,
            // size 3, with no finishing, share key "7/3/0".
            String key = productLine.getProduct().getID() + "/" + id(productLine.getSizeDefinition()) + "/" + id(productLine.getFinishingMethod());
            SoilTicketLine ticketLine = lines.get(key);
            if (ticketLine == null) {
                ticketLine = new SoilTicketLine();
                ticketLine.setProduct(productLine.getProduct());
                ticketLine.setSizeDefinition(productLine.getSizeDefinition());
                ticketLine.setFinishingMethod(productLine.getFinishingMethod());
                // The merged line keeps the line number of the first invoice line that had its
                // key.
                ticketLine.setInvoiceLineNumber(line.getLineNumber());
                lines.put(key, ticketLine);
            }
            // Each billed quantity is rounded before it is added. In the example above the merged
            // inventory is 10 + 5 = 15, because 4.6 rounds to 5 and 2.5 would round to 3.
            ticketLine.setInventory(ticketLine.getInventory() + (int) Math.round(line.getBilledQty()));
        }
        // Returning before the delete means an invoice with no rent or wash lines keeps any ticket
        // it already had.
        if (lines.isEmpty()) {
            return null;
        }
        // Earlier tickets are found by invoice number, the same value the new ticket is numbered
        // with.
        pdSoilTicket.deleteSoilTickets(invoice.getInvoiceNumber());
        SoilTicket ticket = new SoilTicket();
        ticket.setSoilTicketNumber(invoice.getInvoiceNumber());
        ticket.setInvoiceNumber(invoice.getInvoiceNumber());
        ticket.setInvoiceDate(invoice.getInvoiceDate());
        ticket.setCustomer(invoice.getCustomer());
        ticket.setRouteControl(routeControl);
        ticket.setStop(invoice.getStop());
        ticket.setRouteStopNumber(stopNumber);
        ticket.setProcessBusinessUnit(invoice.getInvoiceBusinessUnit());
        ticket.setLastDeliveryDate(routeControl.getDrivingDate());
        ticket.setExportDate(exportDate);
        ticket.setProcessed(false);
        // The header is stored first so that every line can point at a ticket that already has its
        // ID.
        ticket.setID(pdSoilTicket.create(ticket));
        List<SoilTicketLine> ticketLines = new ArrayList<>(lines.values());
        for (SoilTicketLine ticketLine : ticketLines) {
            ticketLine.setSoilTicket(ticket);
            ticketLine.setID(pdSoilTicketLine.create(ticketLine));
        }
        ticket.setAllSoilTicketsLines(ticketLines);
        return ticket;
    }

    /**
     * Gives 0 for a missing object, so a null size or finishing still yields a usable key part.
     */
    private static long id(obvatia.bl.PersistentObject po) {
        return po == null ? 0 : po.getID();
    }
}
