/*
 * Books payments customers made on the USAePay payment form against the plant's waiting credit
 * card transactions. processCreditCardTransactions opens a log file, puts every waiting
 * transaction ID under one new RemitBatch and passes them to settleTransactions with no progress
 * listener, then closes the log. settleTransactions builds one web client from the current plant's
 * settings and calls settleOne for each ID. settleOne searches the received payments for that
 * transaction and books the first one that fits its invoice.
 */
package obvatia.bl.billing;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.ws.usaepay.web.USAEPayWebClient;
import obvatia.ws.usaepay.web.domain.PaymentDto;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Electronic payment by USAePay (eBizCharge): the customers pay the transactions on the eBizCharge payment form; the run
 * looks up, per waiting transaction, the payment received for it (the transaction ID is the lookup key) and books it.
 * Transactions without a received payment keep waiting.
 */
@Service
@Scope("prototype")
public class ProcessCreditCardTransactionUSAEPay extends ProcessCreditCardTransactionElectronicPayment {

    @Override
    public void processCreditCardTransactions(PlantProcess plantprocess) throws ServerArchipelException {
        ScheduledProcessLogFile log = getCommon().createLogFile(Date.valueOf(LocalDate.now()), plantprocess.getPlant(), plantprocess, "SettleTransactions");
        try {
            HashMap<RemitBatch, List<Long>> cctsPerRB = new HashMap<>();
            // The fresh RemitBatch is the key for the whole run, so every payment booked here goes
            // to that one batch.
            cctsPerRB.put(new RemitBatch(), pdCreditCardTransaction.getCollectionForTakeElectronicPaymentFreedomPay(plantprocess.getPlant().getID()));
            // Passing the plant process makes manualPayment false and lets a general failure mark
            // the process with status 3; -1 is the business unit argument.
            settleTransactions(null, cctsPerRB, -1, plantprocess, log);
        } finally {
            // Closing in finally keeps the log file from staying open when settling throws.
            ScheduledProcessLogFile.close(log);
        }
    }

    @Override
    public int settleTransactions(CallbackObject pl, HashMap<RemitBatch, List<Long>> cctsPerRB, long buID, PlantProcess pp,
            ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        // The progress proxy exists only when a caller gave a listener, so the log calls below get
        // null on scheduled runs.
        ProxyCallbackProgressListener proxyPL = pl == null ? null : new ProxyCallbackProgressListener(pl);
        // A null plant process means a user started the settling; this flag goes to the payment
        // booking unchanged.
        boolean manualPayment = pp == null;
        int total = 0;
        int paid = 0;
        try {
            PlantCreditCardEBC settings = billingService.genericLoad(getCurrentPlant().getID(), PlantCreditCardEBC.class);
            USAEPayWebClient client = new USAEPayWebClient(settings);
            getCommon().createHeaderLog("Settle USAePay transactions", proxyPL, logProcessing, Date.valueOf(LocalDate.now()), null);
            for (Map.Entry<RemitBatch, List<Long>> entry : cctsPerRB.entrySet()) {
                for (Long cctID : entry.getValue()) {
                    // total counts every ID tried and paid counts only those booked, so a run of
                    // 10 with 7 payments found logs 10 and 7.
                    total++;
                    try {
                        if (settleOne(client, entry.getKey(), cctID, manualPayment, logProcessing)) {
                            paid++;
                        }
                    } catch (Exception e) {
                        // A failure on one transaction is logged and the loop goes on, so one bad
                        // transaction does not stop the others.
                        getCommon().logException(logProcessing, proxyPL, e);
                        ExceptionHandlerServer.handleWithLogOnly(e, "USAePay transaction " + cctID);
                    }
                }
            }
            // Batch totals are written only when the loop finishes; a general failure skips them.
            addBatchInfoToLog(total, paid, logProcessing);
        } catch (Exception e) {
            getCommon().logException(logProcessing, proxyPL, e);
            if (pp != null) {
                // Status 3 marks the scheduled process failed; manual runs have no process to
                // mark.
                pp.setStatus(3);
            }
            ExceptionHandlerServer.handle(e);
        }
        // The result is 2 on every path, whatever was paid.
        return 2;
    }

    /** @return whether a payment was received and booked for the transaction */
    private boolean settleOne(USAEPayWebClient client, RemitBatch remitBatch, long cctID, boolean manualPayment, ScheduledProcessLogFile log)
            throws Exception {
        CreditCardTransaction cct = new CreditCardTransaction(cctID);
        loadInfoCreditCardTransaction(cct);
        // A transaction without a customer searches with customer number 0.
        long customerNumber = cct.getCustomer() != null ? cct.getCustomer().getNumber() : 0;
        // The search starts at the transaction's creation time, or today at midnight when it has
        // none.
        Timestamp from = new Timestamp((cct.getCreationDate() != null ? cct.getCreationDate() : Date.valueOf(LocalDate.now())).getTime());
        long invoiceNumber = cct.getInvoiceHeader() != null ? cct.getInvoiceHeader().getInvoiceNumber() : 0;
        for (PaymentDto payment : client.searchEbizWebFormReceivedPayments(customerNumber, from, cctID)) {
            // With an invoice, a payment counts only if its invoice number matches or its
            // multiple-invoices value contains that number; for invoice 1234, a payment for 999
            // listing "1234" still counts. Without an invoice, every payment counts.
            if (invoiceNumber > 0 && payment.getInvoiceNumber() != invoiceNumber
                    && (payment.getMultipleInvoices() == null || !payment.getMultipleInvoices().contains(String.valueOf(invoiceNumber)))) {
                continue;
            }
            payAcceptedTransaction(remitBatch, cct, payment.getPaidAmount(), payment.getRefNum(), payment.getTransRefNumber(), payment.getPaymentMethod(),
                    manualPayment, log);
            // Only the first fitting payment is booked, so one transaction is never paid twice in
            // one run.
            return true;
        }
        // No fitting payment leaves the transaction waiting for a later run.
        return false;
    }
}
