package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Removes the invoices of a selection, e.g. the revenue invoices a simulation run of an invoice job made.
 * <p>
 * Action type 1 removes generated (draft) invoices and releases what they billed; 2 removes final invoices and releases
 * what they billed (with restore also the customers' cut-off dates); 3 removes old final invoices, which keep what they
 * billed.
 */
@Service
@Scope("prototype")
public class CleanupInvoices implements MethodObject {

    private PDInvoiceHeader pdInvoiceHeader;

    private BillingService billingService;

    /**
     * @param residentialServices 0 other services only, 1 residential (client) services only, 2 both: client invoices
     *            are only removed with residential services
     * @param releaseBilledDocuments false removes only the invoices, leaving what they billed linked
     * @param logRemoved each removed invoice number goes to the progress listener
     * @param lockInvoices each invoice is locked before it is removed
     * @param removeChildInvoices the children of a removed consolidated invoice are removed too
     * @return the number of invoices removed
     */
    public int cleanupInvoices(ProxyCallbackProgressListener proxyPL, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNumber,
            long maxCustomerNumber, long businessUnitID, long invoiceJobScheduleID, Date invoiceDate, Date toDate, boolean customerInvoices,
            boolean releaseBilledDocuments, boolean restoreCutOffDates, int residentialServices, boolean clientInvoices, boolean logRemoved,
            boolean lockInvoices, long minClientNumber, long maxClientNumber, boolean removeChildInvoices) throws ServerArchipelException {
        // Action 1 selects status code "1"; actions 2 and 3 both select status code "2".
        String statusCode = actionType == 1 ? "1" : "2";
        // residentialServices 0 excludes client invoices and 1 excludes customer invoices. With 2
        // both flags apply as passed.
        boolean withClients = clientInvoices && residentialServices != 0;
        boolean withCustomers = customerInvoices && residentialServices != 1;
        List<Long> invoiceIDs = pdInvoiceHeader.getInvoiceIDsForCleanup(statusCode, invoiceDate, toDate, clusterID, invoiceFrequencyID, businessUnitID,
                invoiceJobScheduleID, withCustomers, minCustomerNumber, maxCustomerNumber, withClients, minClientNumber, maxClientNumber);
        if (proxyPL != null) {
            // The bar counts only the selected invoices, not their children, so the returned count
            // can exceed it.
            proxyPL.setNoOfUnitsBar(invoiceIDs.size());
        }
        int removed = 0;
        for (Long invoiceID : invoiceIDs) {
            InvoiceHeader invoiceHeader = new InvoiceHeader(invoiceID);
            if (lockInvoices) {
                pdInvoiceHeader.lockAndGetUpdateInfo(invoiceHeader);
            }
            // Children are removed before their parent, and each one adds to the count. Only the
            // parent was locked above.
            if (removeChildInvoices) {
                for (Long childID : pdInvoiceHeader.getChildInvoiceIDs(invoiceID)) {
                    // With releaseBilledDocuments false, the action type passed becomes 0.
                    billingService.deleteOneInvoice(releaseBilledDocuments ? actionType : 0, childID, restoreCutOffDates);
                    removed++;
                }
            }
            billingService.deleteOneInvoice(releaseBilledDocuments ? actionType : 0, invoiceID, restoreCutOffDates);
            removed++;
            if (proxyPL != null) {
                if (logRemoved) {
                    proxyPL.setMessage("Invoice " + invoiceID + " removed");
                }
                proxyPL.incrementBar();
            }
        }
        return removed;
    }
}
