package obvatia.bl.invgen;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Invoices of sales and credit notes (work orders). The input are the notes: they are grouped per customer and invoice
 * business unit, and the customers become the objects invoiced one by one.
 */
public abstract class InvoiceGeneratorSalesNote extends AbstractInvoiceGenerator<PersistentObject> {

    /** per customer the notes to invoice per invoice business unit */
    protected HashMap<PersistentObject, HashMap<BusinessUnit, ArrayList<WorkOrder>>> workOrdersPerCustomer = new LinkedHashMap<>();

    /**
     * Groups the notes of the input per customer and invoice business unit (the session's when the note has none) and
     * replaces the input by the customers. Customers given directly are kept.
     */
    @Override
    protected void initializeFixedData(List<PersistentObject> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
        // Cleared first, so notes from an earlier run of the same generator are not invoiced
        // again.
        workOrdersPerCustomer.clear();
        List<PersistentObject> customers = new ArrayList<>();
        HashMap<Long, Customer> customerPerID = new HashMap<>();
        for (PersistentObject input : inputParams) {
            // Anything that is not a note is kept as given, in input order.
            if (!(input instanceof WorkOrder)) {
                customers.add(input);
                continue;
            }
            WorkOrder workOrder = (WorkOrder) input;
            // The first Customer object seen for an ID stands for every note of that customer.
            // Notes holding other instances with the same ID therefore land in the same group.
            Customer customer = customerPerID.computeIfAbsent(workOrder.getCustomer().getID(), id -> workOrder.getCustomer());
            // A note without an invoice business unit is invoiced in the session's current
            // business unit.
            BusinessUnit invoiceBU = workOrder.getInvoiceBusinessUnit() != null ? workOrder.getInvoiceBusinessUnit() : session.getCurrentBusinessUnit();
            HashMap<BusinessUnit, ArrayList<WorkOrder>> perBU = workOrdersPerCustomer.get(customer);
            if (perBU == null) {
                perBU = new LinkedHashMap<>();
                workOrdersPerCustomer.put(customer, perBU);
                // A customer is added once, at its first note, so customers keep the order in
                // which their notes first appear.
                customers.add(customer);
            }
            // Business units are matched by ID, not by object, so separate instances of one unit
            // share a single list of notes.
            BusinessUnit key = perBU.keySet().stream().filter(bu -> bu.getID() == invoiceBU.getID()).findFirst().orElse(invoiceBU);
            perBU.computeIfAbsent(key, bu -> new ArrayList<>()).add(workOrder);
        }
        // The caller's list is changed in place and must be mutable; afterwards it holds customers
        // only.
        inputParams.clear();
        inputParams.addAll(customers);
    }

    /** Fills the parameters of the invoice of the customer's notes in the invoice business unit. */
    protected void setParameters(Customer customer, BusinessUnit invoiceBU, ArrayList<WorkOrder> workOrders, InvoiceParametersForCustomerDTO custParams) {
        custParams.setCustomer(customer);
        custParams.setInvoiceBU(invoiceBU);
        custParams.setSalesNotes(workOrders);
        custParams.setInvoiceType(1);
        custParams.setCheckFreeOfCharge(false);
        custParams.setCustomerChanged(true);
        // The route control comes from the first note that has one, and those of later notes are
        // ignored. With none, route control and route stay unset.
        workOrders.stream().filter(wo -> wo.getRouteControl() != null).findFirst().ifPresent(wo -> {
            custParams.setRouteControl(wo.getRouteControl());
            custParams.setRoute(wo.getRouteControl().getRoute());
        });
        // The customer's own extra names are used when it has an invoice address or no debtor;
        // otherwise the debtor's.
        Customer nameSource = customer.getInvoiceAddress() != null || customer.getDebtor() == null ? customer : customer.getDebtor();
        custParams.setExtraName1(nameSource.getExtraname1());
        custParams.setExtraName2(nameSource.getExtraname2());
    }

    /** Loads what the invoice needs of the customer: its details, debtor and billing info. */
    protected void loadCustomerAndBillingInfo(Customer customer) throws ServerArchipelException {
        pdCustomer.loadCustomerInfoForInvoice(customer);
    }
}
