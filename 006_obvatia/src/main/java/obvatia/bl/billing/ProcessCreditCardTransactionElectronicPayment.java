package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.session.AppServerCache;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Electronic payment of credit card transactions (CCT) by a payment gateway: the common part of the gateways. A CCT
 * whose charge the gateway accepted is paid: the payment (AR credit, type C5) is booked in the open remit batch of the
 * business unit, date and payment type, linked to the CCT and applied to the open debit of the CCT's invoice.
 */
public abstract class ProcessCreditCardTransactionElectronicPayment implements MethodObject {

    /** the amounts of a payment: what is charged and the invoice total it is part of */
    public enum Amount {
        CHARGE, TOTAL
    }

    /** remit batch status "in progress" */
    private static final String REMIT_BATCH_IN_PROGRESS = "1";

    protected PDCreditCardTransaction pdCreditCardTransaction;

    protected PDCustomer pdCustomer;

    protected PDARTransaction pdARTransaction;

    protected PDARTransactionType pdARTransactionType;

    protected PDRemitBatch pdRemitBatch;

    protected PDInvoiceHeader pdInvoiceHeader;

    protected PDBusinessUnit pdBusinessUnit;

    protected PDPlant pdPlant;

    protected AppServerCache appServerCache;

    protected BillingService billingService;

    private final Common common = new Common();

    /** Settles the CCTs of the scheduled process. */
    public abstract void processCreditCardTransactions(PlantProcess plantprocess) throws ServerArchipelException;

    /**
     * Settles the CCTs, per remit batch the IDs of its CCTs.
     *
     * @return the status of the run
     */
    public abstract int settleTransactions(CallbackObject pl, HashMap<RemitBatch, List<Long>> cctsPerRB, long buID, PlantProcess pp,
            ScheduledProcessLogFile logProcessing) throws ServerArchipelException;

    /** @return the log helpers shared by the gateways */
    public Common getCommon() {
        return common;
    }

    /** Writes how many of the CCTs of the run were authorized. */
    protected void addBatchInfoToLog(int total, int authorized, ScheduledProcessLogFile logProcessing) {
        // Rejected counts every CCT that was not authorized, failures included. For example, 10
        // processed and 7 authorized logs 3 rejected.
        common.addToLog(logProcessing, null, "Transactions processed: " + total + ", authorized: " + authorized + ", rejected: " + (total - authorized), 1);
    }

    /** Loads the CCT with its customer, invoice and business unit. */
    protected void loadInfoCreditCardTransaction(CreditCardTransaction creditCardTransaction) throws ServerArchipelException {
        pdCreditCardTransaction.load(creditCardTransaction);
        if (creditCardTransaction.getCustomer() != null) {
            pdCustomer.loadInfo(creditCardTransaction.getCustomer());
        }
        // An invoice header with ID 0 or less is not loaded, so the CCT keeps the header object it
        // came with.
        if (creditCardTransaction.getInvoiceHeader() != null && creditCardTransaction.getInvoiceHeader().getID() > 0) {
            pdInvoiceHeader.load(creditCardTransaction.getInvoiceHeader());
        }
        if (creditCardTransaction.getBusinessUnit() != null) {
            pdBusinessUnit.loadInfo(creditCardTransaction.getBusinessUnit());
        }
    }

    /** @return whether the CCT is already linked to a payment that is fully applied */
    protected boolean hasClosedARTransaction(CreditCardTransaction creditCardTransaction) throws ServerArchipelException {
        ARTransaction payment = creditCardTransaction.getArtransaction();
        // A CCT with no payment, or one with no stored ID, counts as unpaid, so the caller books a
        // new payment.
        if (payment == null || payment.getID() <= 0) {
            return false;
        }
        // The open flag comes from the stored payment, loaded by ID, so the answer follows what is
        // saved.
        ARTransaction loaded = new ARTransaction(payment.getID());
        pdARTransaction.loadInfo(loaded);
        return !loaded.isIsOpen_YN();
    }

    /** Books the accepted payment of the CCT in the remit batch and applies it to the CCT's invoice. */
    protected void processPaymentAfterSettle(RemitBatch remitBatch, CreditCardTransaction creditCardTransaction, PaymentProcessingDTO paymentDTO,
            ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        // The batch comes first because the payment refers to it. The link is stored before
        // applying because applyPayment reads the payment from the CCT.
        loadRemitBatch(remitBatch, creditCardTransaction.getBusinessUnit(), paymentDTO.getAmount(), paymentDTO.getRemitBatchPaymentType());
        ARTransaction payment = createARTransaction(creditCardTransaction.getCustomer(), remitBatch, creditCardTransaction.getBusinessUnit(), paymentDTO);
        // Storing the link makes a later run find the payment. That run then only applies it or
        // skips it, and never books it a second time.
        pdCreditCardTransaction.updateColumn("CREDITCARDTRANSACTION", "ARTRANSACTION_ID", creditCardTransaction.getID(), payment.getID());
        creditCardTransaction.setArtransaction(payment);
        applyPayment(creditCardTransaction, paymentDTO.getCashApplicationOrigin(), logProcessing);
    }

    /** @return the log line of a CCT: customer, invoice and amount */
    protected String createLineInLogFile(Customer customer, CreditCardTransaction creditCardTransaction, double amount) {
        StringBuilder line = new StringBuilder();
        if (customer != null) {
            line.append(customer.getNumber()).append(' ').append(customer.getName() == null ? "" : customer.getName());
        }
        if (creditCardTransaction.getInvoiceHeader() != null) {
            line.append(", invoice ").append(creditCardTransaction.getInvoiceHeader().getInvoiceNumber());
        }
        // The amount is shown with two decimals, for example 12.5 as "12.50".
        line.append(", transaction ").append(creditCardTransaction.getID()).append(", amount ").append(String.format("%.2f", amount));
        return line.toString();
    }

    /**
     * Makes the remit batch the open one of the business unit, today and the payment type (a new one when there is none)
     * and adds the amount to its total.
     */
    protected void loadRemitBatch(RemitBatch remitBatch, BusinessUnit businessUnit, double amount, int paymentType) throws ServerArchipelException {
        // Today is taken once, so the lookup and the new batch use the same date.
        Date today = Date.valueOf(LocalDate.now());
        // A batch object that already has an ID is reused as is. Only a new object is looked up,
        // so later payments of one run add to the same batch.
        if (remitBatch.getID() <= 0) {
            pdRemitBatch.loadOpenRemitBatchForBUDateAndPaymentType(remitBatch, businessUnit.getID(), today, paymentType);
        }
        // When no batch is open, one is created with this amount as its total, so the first amount
        // is not added twice.
        if (remitBatch.getID() <= 0) {
            remitBatch.setBusinessUnit(businessUnit);
            remitBatch.setBatchDate(today);
            remitBatch.setPaymentType(paymentType);
            remitBatch.setStatus(new Status(appServerCache.getStatusID("RB", REMIT_BATCH_IN_PROGRESS, getCurrentLocale())));
            remitBatch.setTotalAmount(amount);
            remitBatch.setID(pdRemitBatch.create(remitBatch));
        } else {
            // The stored total and the object's total are raised together and must stay in step.
            pdRemitBatch.increaseRBTotalAmount(remitBatch.getID(), amount);
            remitBatch.setTotalAmount(remitBatch.getTotalAmount() + amount);
        }
    }

    /** Creates the (open) payment of the customer in the remit batch: an AR credit of type C5. */
    protected ARTransaction createARTransaction(Customer customer, RemitBatch remitBatch, BusinessUnit businessUnit, PaymentProcessingDTO paymentDTO)
            throws ServerArchipelException {
        ARTransaction payment = new ARTransaction();
        payment.setARTransactionType(new ARTransactionType(pdARTransactionType.getARTransactionTypeID("C", 5)));
        payment.setDebitCredit("C");
        payment.setBusinessUnit(businessUnit);
        payment.setProcessBusinessUnit(businessUnit);
        payment.setBillToCustomerLinK(new CustomerLink(customer.getID()));
        payment.setDelToCustomerLink(new CustomerLink(customer.getID()));
        payment.setCurrency(customer.getCurrency());
        payment.setRemitBatch(remitBatch);
        payment.setArtransactionDate(Date.valueOf(LocalDate.now()));
        payment.setAmount(paymentDTO.getAmount());
        // A new payment starts unapplied and open. applyCash applies it, and
        // hasClosedARTransaction reads the open flag.
        payment.setTotalAppliedAmount(0);
        payment.setIsOpen_YN(true);
        payment.setOriginalArtransaction(-1L);
        payment.setOrigin(paymentDTO.getArTransactionOrigin());
        payment.setPaymenttype(paymentDTO.getArTransactionPaymentType());
        payment.setPaymentReference(paymentDTO.getPaymentReference());
        payment.setRemitIdentification(paymentDTO.getRemitIdentification());
        // The caller needs this ID to link the payment to the CCT.
        payment.setID(pdARTransaction.create(payment));
        return payment;
    }

    /** Applies the payment of the CCT to the open debit of its invoice. */
    protected void applyPayment(CreditCardTransaction creditCardTransaction, byte cashApplicationOrigin, ScheduledProcessLogFile logProcessing)
            throws ServerArchipelException {
        // Without a payment or an invoice there is nothing to apply, and the payment stays open.
        if (creditCardTransaction.getArtransaction() == null || creditCardTransaction.getInvoiceHeader() == null) {
            return;
        }
        List<ARTransaction> debits = pdARTransaction.getOpenDebitARTransactionsForInvoice(creditCardTransaction.getInvoiceHeader().getID());
        if (debits.isEmpty()) {
            common.addToLog(logProcessing, null, "No open debit for invoice " + creditCardTransaction.getInvoiceHeader().getInvoiceNumber()
                    + ": the payment stays open", 2);
            return;
        }
        // The open debits are passed as a new list.
        billingService.applyCash(new ArrayList<>(debits), creditCardTransaction.getArtransaction().getID(), 0, false, Date.valueOf(LocalDate.now()),
                cashApplicationOrigin);
    }

    /**
     * Books the payment the gateway accepted for the CCT (unless it is already paid) and stamps the CCT as approved.
     *
     * @param manualPayment a payment started by a user (other origin and payment type than a scheduled one)
     */
    protected void payAcceptedTransaction(RemitBatch remitBatch, CreditCardTransaction creditCardTransaction, double amount, String authorizationCode,
            String transactionReference, String cardBrand, boolean manualPayment, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        // The CCT is saved as approved before any booking. The approval is kept even if booking
        // the payment then fails.
        creditCardTransaction.setApprovalStatus(1);
        creditCardTransaction.setStatus(2);
        creditCardTransaction.setAuthorizationCode(authorizationCode);
        creditCardTransaction.setTxRefNum(transactionReference);
        creditCardTransaction.setCardBrand(cardBrand);
        creditCardTransaction.setRespDateTime(new Timestamp(System.currentTimeMillis()));
        pdCreditCardTransaction.updateCreditCardTransactionWhenSuccess(creditCardTransaction);
        // A fully applied payment is never booked or applied again.
        if (hasClosedARTransaction(creditCardTransaction)) {
            common.addToLog(logProcessing, null, "Transaction " + creditCardTransaction.getID() + " is already paid", 2);
            return;
        }
        // A payment booked earlier but still open is only applied again. No second payment is
        // created.
        if (creditCardTransaction.getArtransaction() != null && creditCardTransaction.getArtransaction().getID() > 0) {
            applyPayment(creditCardTransaction, manualPayment ? (byte) 9 : (byte) 7, logProcessing);
            return;
        }
        // Each field takes one value for a manual payment and another for a scheduled one.
        PaymentProcessingDTO dto = new PaymentProcessingDTO();
        dto.setAmount(amount);
        dto.setArTransactionOrigin(manualPayment ? 18 : 14);
        dto.setArTransactionPaymentType(manualPayment ? 2 : 11);
        dto.setCashApplicationOrigin(manualPayment ? (byte) 9 : (byte) 7);
        dto.setRemitBatchPaymentType(manualPayment ? 2 : 11);
        dto.setPaymentReference(transactionReference);
        dto.setRemitIdentification(cardBrand);
        processPaymentAfterSettle(remitBatch, creditCardTransaction, dto, logProcessing);
        // Only a newly booked payment is logged as paid.
        common.addToLog(logProcessing, null, createLineInLogFile(creditCardTransaction.getCustomer(), creditCardTransaction, amount) + ": paid", 1);
    }

    /** Logging shared by the gateways: to the log file and the progress listener, never failing the payment. */
    public class Common {

        /** @return the log of the process (of the plant process when given) */
        public ScheduledProcessLogFile createLogFile(Date date, Plant plant, PlantProcess plantProcess, String logName) throws ServerArchipelException {
            if (plantProcess != null) {
                return ScheduledProcessLogFile.forPlantProcess(plantProcess, logName);
            }
            // Without a plant process, the log is named after the date and uses the plant's log
            // destination.
            return new ScheduledProcessLogFile(logName, ABSStringUtils.getTimestampToString(new Timestamp(date.getTime())), null, 0, -1,
                    ScheduledProcessLogFile.getSettingLogDestination(plant));
        }

        /** Writes the title of the run with its date (and the extra text when given). */
        public void createHeaderLog(String title, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Date date, String extra) {
            addToLog(logProcessing, proxyPL, title + " " + date + (extra == null ? "" : " " + extra), 1);
        }

        /** Writes the message with the priority (1 info, 2 warning, 3 error). */
        public void addToLog(ScheduledProcessLogFile logProcessing, ProxyCallbackProgressListener proxyPL, String message, int priority) {
            // A failure to write the log goes to the exception log instead, so logging never stops
            // the payment.
            try {
                if (logProcessing != null) {
                    logProcessing.addMessageLinePlusNewLine(message, priority);
                }
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.writeExceptionToLog(e, message);
            }
            if (proxyPL != null) {
                // Priority 3 and above is an error and 2 is a warning. Every other value, 0 and
                // negatives included, is a plain message.
                if (priority >= 3) {
                    proxyPL.setErrorMessage(message);
                } else if (priority == 2) {
                    proxyPL.setWarningMessage(message);
                } else {
                    proxyPL.setMessage(message);
                }
            }
        }

        public void logException(ScheduledProcessLogFile logProcessing, ProxyCallbackProgressListener proxyPL, Exception e) {
            // The time is appended so the error can be matched with other logs.
            addToLog(logProcessing, proxyPL, "Error: " + e.getMessage() + " (" + LocalDateTime.now() + ")", 3);
        }

        /** @return the business unit, loaded */
        public BusinessUnit getBUDetails(long businessUnitID) throws ServerArchipelException {
            BusinessUnit businessUnit = new BusinessUnit(businessUnitID);
            pdBusinessUnit.loadInfo(businessUnit);
            return businessUnit;
        }

        /** @return the plant of the process, else of the business unit, else of the session */
        public Plant getProcessPlant(BusinessUnit businessUnit, PlantProcess plantProcess) throws ServerArchipelException {
            // The plant of the plant process is returned without loading. Only the business unit's
            // plant is loaded here.
            if (plantProcess != null && plantProcess.getPlant() != null) {
                return plantProcess.getPlant();
            }
            if (businessUnit != null && businessUnit.getPlant() != null) {
                pdPlant.loadInfo(businessUnit.getPlant());
                return businessUnit.getPlant();
            }
            return getCurrentPlant();
        }
    }
}
