/*
 * Builds one consolidated invoice from a copy of the first child invoice: header fields are reset
 * and pointed at the debtor, amounts and the date range are taken over all children, and each
 * child's stored lines are copied onto it. The new header is created through InvoiceHeaderCreator,
 * the children are linked to it, and only it is passed to InvoiceFinalization.
 * initializeInvoiceLineTypes should run first so copied lines get the cached line type objects;
 * with an empty cache the lines keep the types they were copied with.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.cust.InvoiceHeaderCreator;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Consolidated invoice of a debtor: one invoice (type 2) to the debtor holding the lines of its customers' invoices of the
 * run, which become its children (PARENTINVOICEHEADER_ID). The consolidated invoice is finalized; the children are not
 * finalized on their own (InvoiceFinalization skips them).
 */
@Service
@Scope("prototype")
public class InvoiceConsolidatedGenerator implements MethodObject {

    /** invoice type of the consolidated (closing) invoice of a group */
    public static final int CONSOLIDATED_INVOICE_TYPE = 2;

    private PDInvoiceHeader pdInvoiceHeader;

    private PDInvoiceLine pdInvoiceLine;

    private PDInvoiceLineType pdInvoiceLineType;

    /**
     * Line types by ID, filled by initializeInvoiceLineTypes and kept across processCustomer calls
     * on the same bean.
     */
    private Map<Long, InvoiceLineType> invoiceLineTypes = new HashMap<>();

    /** Loads the invoice line types the lines of the consolidated invoice refer to. */
    public void initializeInvoiceLineTypes() throws Exception {
        // Cleared first, so a reload drops types no longer returned.
        invoiceLineTypes.clear();
        for (InvoiceLineType type : pdInvoiceLineType.getCollection(null)) {
            invoiceLineTypes.put(type.getID(), type);
        }
    }

    /**
     * Makes and finalizes the consolidated invoice of the debtor's child invoices.
     *
     * @return the finalized invoices, empty when there was nothing to consolidate
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ArrayList processCustomer(ProxyCallbackProgressListener proxyPL, Customer debtor, Date invoiceDate, Cluster cluster,
            InvoiceFrequency invoiceFrequency, boolean printInvoices, ArrayList childInvoices, boolean revenueRun, long invoiceJobScheduleID,
            boolean fillWeekStatistics) throws Exception {
        if (childInvoices == null || childInvoices.isEmpty()) {
            return new ArrayList();
        }
        InvoiceHeader first = (InvoiceHeader) childInvoices.get(0);
        // Fields not set below come from the first child.
        InvoiceHeader consolidated = (InvoiceHeader) first.makeCopy();
        // Reset so the copy does not carry the first child's ID and invoice number.
        consolidated.setID(-1);
        consolidated.setInvoiceNumber(0);
        consolidated.setInvoiceType(CONSOLIDATED_INVOICE_TYPE);
        consolidated.setCustomer(debtor);
        consolidated.setBillToCustomer(debtor);
        consolidated.setInvoiceDate(invoiceDate);
        consolidated.setCluster(cluster);
        consolidated.setInvoiceFrequency(invoiceFrequency);
        consolidated.setAddtoConsolidatedInv(false);
        if (invoiceJobScheduleID > 0) {
            consolidated.setInvoiceJobSchedule(new InvoiceJobSchedule(invoiceJobScheduleID));
        }
        // Plain double sums over the children, e.g. children paying 100.10 and 50.25 give 150.35
        // before any rounding.
        double payThis = 0;
        double exclVAT = 0;
        double preBilled = 0;
        List<Long> childIDs = new ArrayList<>();
        List<InvoiceLine> lines = new ArrayList<>();
        for (Object o : childInvoices) {
            InvoiceHeader child = (InvoiceHeader) o;
            childIDs.add(child.getID());
            payThis += child.getPayThisAmount();
            exclVAT += child.getTotalAmountExclVAT();
            preBilled += child.getPreBilledAmount();
            // The start date becomes the earliest child start and the end date the latest child
            // end; null child dates are ignored, and the copy starts out with the first child's
            // dates.
            if (child.getStartDate() != null && (consolidated.getStartDate() == null || child.getStartDate().before(consolidated.getStartDate()))) {
                consolidated.setStartDate(child.getStartDate());
            }
            if (child.getEndDate() != null && (consolidated.getEndDate() == null || child.getEndDate().after(consolidated.getEndDate()))) {
                consolidated.setEndDate(child.getEndDate());
            }
            SelectionCriteria sc = new SelectionCriteria();
            // Lines are read from the store by child ID, not from the child object, so a child's
            // lines must already be stored.
            sc.addCondition("invoiceHeader", 1, Long.valueOf(child.getID()), 9);
            for (InvoiceLine line : pdInvoiceLine.getCollection(sc)) {
                InvoiceLine copy = (InvoiceLine) line.makeCopy();
                // ID 0 and the consolidated header make each copy a new line of the consolidated
                // invoice.
                copy.setID(0);
                copy.setInvoiceHeader(consolidated);
                // A line type found in the cache replaces the copy's reference; types not in the
                // cache stay as copied.
                if (copy.getInvoiceLineType() != null && invoiceLineTypes.containsKey(copy.getInvoiceLineType().getID())) {
                    copy.setInvoiceLineType(invoiceLineTypes.get(copy.getInvoiceLineType().getID()));
                }
                lines.add(copy);
            }
        }
        consolidated.setPayThisAmount(payThis);
        consolidated.setTotalAmountExclVAT(exclVAT);
        consolidated.setPreBilledAmount(preBilled);
        consolidated.setInvoiceLines(lines);
        // Creation may return null, in which case no child is linked, nothing is finalized and an
        // empty list is returned.
        consolidated = Main.getBean(InvoiceHeaderCreator.class).createInvoiceHeaderAndLinesEU(consolidated, null, null, null);
        if (consolidated == null) {
            return new ArrayList();
        }
        // The children are linked only after the consolidated header has its stored ID.
        pdInvoiceHeader.updateParentInvoiceHeader(childIDs, consolidated.getID());
        // The consolidated invoice points to itself as its parent.
        consolidated.setParentInvoiceHeaderID(consolidated.getID());

        ArrayList toFinalize = new ArrayList();
        toFinalize.add(consolidated);
        InvoiceFinalization finalization = Main.getBean(InvoiceFinalization.class);
        long customerNumber = debtor.getNumber();
        // Finalized with the cluster and frequency IDs (-1 when absent), the debtor's number as
        // both bounds of the customer range, and the invoice date as both dates.
        ArrayList finalized = finalization.finalizeInvoices(proxyPL, toFinalize, cluster != null ? cluster.getID() : -1,
                invoiceFrequency != null ? invoiceFrequency.getID() : -1, customerNumber, customerNumber, printInvoices, invoiceDate, invoiceDate, true,
                false, 0, 999999999999L, false, false, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit(), revenueRun, false,
                fillWeekStatistics);
        // A null result from finalization becomes an empty list.
        return finalized == null ? new ArrayList() : finalized;
    }
}
