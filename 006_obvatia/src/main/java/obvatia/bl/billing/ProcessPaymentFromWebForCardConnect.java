/*
 * Takes a web-portal card payment through a CardConnect REST client and books it against the
 * customer's open items. proceedToPayment checks the pay-by type and the portal session, creates a
 * payment session, loads the customer's CardConnect info and sends the payment for authentication.
 * On approval, processPaymentAuthorized builds a PaymentDto from the response. processPayment then
 * updates a remit batch, creates the AR and credit card transactions, and applies open credits and
 * invoices. Both outcomes remove the payment session and build the returned DTOPaymentInfo from
 * the gateway response. The persistence helpers are instance fields shared by every call.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.PlantPaymentCredentials;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDWebPortalPaymentSessLine;
import obvatia.dal.billing.PDWebPortalPaymentSession;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.plant.PDPlantPaymentCredentials;
import obvatia.dto.DTODouble;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebPaymentProcessException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.ws.cardconnect.clientrestws.RestClientCardConnect;
import obvatia.ws.cardconnect.clientrestws.dto.CustomerCardConnectInfo;
import obvatia.ws.cardconnect.clientrestws.dto.WSResponseInfo;
import obvatia.ws.usaepay.web.domain.PaymentDto;

import java.sql.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ProcessPaymentFromWebForCardConnect extends ProcessPaymentFromWeb {
    public static final String SPACE = " ";
    public static final String NEW_LINE = "\n";

    private PDARTransactionType pdARTransactionType;
    private PDWebPortalPaymentSessLine pdWebPortalPaymentSessLine;
    private PDWebPortalPaymentSession pdWebPortalPaymentSession;
    private PDPlantPaymentCredentials pdPlantPaymentCredentials;
    private PDCustomer pdCustomer;
    private PDARTransaction pdARTransaction;

    /**
     * A new client is built on each call: the current plant's credentials are loaded into a fresh
     * PlantPaymentCredentials, which is then handed to the client.
     */
    private RestClientCardConnect getWebServiceClient() throws ServerArchipelException {
        PlantPaymentCredentials plantPaymentCredentials = new PlantPaymentCredentials(getCurrentPlant().getID());
        pdPlantPaymentCredentials.load(plantPaymentCredentials);

        return new RestClientCardConnect(plantPaymentCredentials);
    }

    @Override
    public DTOPaymentInfo proceedToPayment(DTOCardPaymentRequest dtoCardPaymentRequest, Customer customer) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");

        // Only the pay-by strings "12" and "2" are accepted. Any other value throws before a
        // payment session is created.
        if (!dtoCardPaymentRequest.getPayByType().equals(String.valueOf(12)) &&
                !dtoCardPaymentRequest.getPayByType().equals(String.valueOf(2)))
            throw new WebPaymentProcessException(res.getString("msgInvalidPaymentMethod"));

        checkWebPortalSession(dtoCardPaymentRequest.getCustomerID(), dtoCardPaymentRequest.getWebUserID(), res);

        // The returned key identifies the new session. It is used later to load its lines and to
        // remove it on both outcomes.
        long transactionLookupKey = createWEBPortalPaymentSession(dtoCardPaymentRequest);
        WSResponseInfo response;
        CustomerCardConnectInfo ccci = pdCustomer.loadCustInfoForCardConnectWeb(customer.getID(), dtoCardPaymentRequest.getPayByType()) ;
        RestClientCardConnect webServiceClient = getWebServiceClient();

        response = webServiceClient.authenticationFromWeb(dtoCardPaymentRequest, ccci);

        // Any approval status other than 1 takes the failed path, which only removes the session
        // and reports the response.
        if (response.getApprovalStatus() == 1) // AUTHORIZED
            return processPaymentAuthorized(dtoCardPaymentRequest, customer, response, transactionLookupKey);
        // PAYMENT WAS NOT AUTHORIZED
        else return processPaymentFailed(customer, transactionLookupKey, response);
    }


    /**
     * Any ServerArchipelException inside the try is rethrown as WebPaymentProcessException with
     * its message, including the no-lines case. The session is removed only after processPayment
     * returns, so a failure leaves it in place.
     */
    public DTOPaymentInfo processPaymentAuthorized(DTOCardPaymentRequest dtoCardPaymentRequest, Customer customer, WSResponseInfo response, long transactionLookupKey) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");
        try {
            List<WebPortalPaymentSessLine> webPortalPaymentSessLines = pdWebPortalPaymentSessLine.loadAllForProcessPayments(transactionLookupKey);
            if (webPortalPaymentSessLines == null || webPortalPaymentSessLines.isEmpty())
                throw new WebPaymentProcessException(res.getString("msgNoWebPortalSessLine"));

            PaymentDto payment = new PaymentDto();
            // The paid date is the session's start timestamp, truncated to a java.sql.Date, not a
            // time from the gateway.
            payment.setDatePaid(new Date(webPortalPaymentSessLines.get(0).getWebPortalPaymentSession().getStartTimestamp().getTime()));
            payment.setPaidAmount(response.getAmount());
            payment.setPaymentMethod(dtoCardPaymentRequest.getPayByType());
            payment.setRefNum(response.getRetref());
            payment.setMerchantId(response.getMerchantId());
            // Keeps only the last four characters of the account, so "...1234" gives "1234".
            // Shorter or null accounts leave last4 unset.
            if (response.getAccount()!=null && response.getAccount().length()>=4){
                payment.setLast4(response.getAccount().substring(response.getAccount().length()-4));
            }

            processPayment(payment, webPortalPaymentSessLines, dtoCardPaymentRequest, customer);
            pdWebPortalPaymentSession.remove(transactionLookupKey);
        } catch (ServerArchipelException exc) {
            throw new WebPaymentProcessException(exc.getMessage(), exc);
        }

        return getPaymentInfoAfterPayment(response,customer);
    }

    public DTOPaymentInfo processPaymentFailed(Customer cust, long transactionLookupKey, WSResponseInfo response) throws ServerArchipelException {
        pdWebPortalPaymentSession.remove(transactionLookupKey);

        return getPaymentInfoAfterPayment(response,cust);
    }

    /**
     * Shared by both outcomes. Amount, message, reference and status come from the gateway, and
     * only the decimal count comes from the customer's currency.
     */
    protected DTOPaymentInfo getPaymentInfoAfterPayment(WSResponseInfo response, Customer customer) {
        DTOPaymentInfo dtoPaymentInfo = new DTOPaymentInfo();
        dtoPaymentInfo.setTotalPaidAmount(response.getAmount());
        dtoPaymentInfo.setInvoiceAmountDecimals(customer.getCurrency().getInvoiceAmountDecimals());
        dtoPaymentInfo.setMessage(response.getResponseMessage());
        dtoPaymentInfo.setTransRefNumber(response.getRetref());
        dtoPaymentInfo.setStatus(response.getApprovalStatus());

        return dtoPaymentInfo;
    }

    protected void processPayment(PaymentDto payment, List<WebPortalPaymentSessLine> webPortalPaymentSessLineList, DTOCardPaymentRequest dtoCardPaymentRequest, Customer customer) throws ServerArchipelException {

        // Pay-by "2" selects remit batch type 10, and any other accepted value selects 13.
        int paymentType = (payment.getPaymentMethod().equals(String.valueOf(2))) ? 10 : 13;
        DTODouble remitBatchIdAndAmount = getRemitBatch(paymentType, customer);

        // The remit batch is updated with this payment before the AR transaction that refers to
        // its ID is created.
        updateRemitBatchAmount(payment, remitBatchIdAndAmount);


        WebPortalPaymentSession webPortalPaymentSession = webPortalPaymentSessLineList.get(0).getWebPortalPaymentSession();

        long arTransactionTypeID = pdARTransactionType.getARTransactionTypeID("C", 5);

        // amountToPay is the sum of each line's open difference, not the gateway amount.
        double amountToPay = webPortalPaymentSessLineList.stream().mapToDouble(line -> line.getArTransation().getAmountOpenDifference()).sum();

        boolean processOpenCredits = webPortalPaymentSession.getProcessOpenCredits() == 1;
        double openCreditAmount = (processOpenCredits) ? webPortalPaymentSession.getOpenCreditAmount() : 0.0d;

        // Example: open 150.00, open credit 30.00, paid 100.00 gives min(120.00, 100.00) = 100.00.
        // With 200.00 paid, only 120.00 is applied.
        double toBeAppliedAmount = Math.min(ABSNumberUtils.round(amountToPay - openCreditAmount, customer.getCurrency().getInvoiceAmountDecimals()), payment.getPaidAmount());

        long arTransactionId = createARTransaction(arTransactionTypeID, remitBatchIdAndAmount.getID(), payment, customer, webPortalPaymentSession.getReference(), toBeAppliedAmount);


        // If all lines belong to one invoice, that invoice's header ID is passed. If they span
        // several, -1 is passed.
        List<Long> invoiceHeaderIDList = webPortalPaymentSessLineList.stream()
                .map(wpsl -> wpsl.getArTransation().getInvoiceHeader().getID()).distinct().collect(Collectors.toList());
        createCreditCardTransaction(payment, customer, arTransactionId, dtoCardPaymentRequest.getWebUserID(),
                (invoiceHeaderIDList.size() == 1) ? invoiceHeaderIDList.get(0) : -1);

        // Open credits are applied first, and only when the session flag equals 1. The payment is
        // applied to invoices after that.
        if (processOpenCredits)
            applyOpenCreditsWithPaymentTransactions(webPortalPaymentSessLineList, customer);

        applyInvoicesWithPaymentTransactions(webPortalPaymentSessLineList, payment, arTransactionId, customer);
    }

    /**
     * Records the full paid amount as a closed AR transaction, while appliedAmount is stored
     * separately as the total applied. Pay-by "2" stores payment type 2, and any other value
     * stores 13. The remark is the session reference, and the invoice number is 0. Returns the ID
     * produced by create.
     */
    protected long createARTransaction(long artTypeID, long remitBatchId, PaymentDto payment, Customer customer, String remark, double appliedAmount) throws ServerArchipelException {

        ARTransaction arTransaction = buildARTransaction(artTypeID, remitBatchId, customer);

        arTransaction.setArtransactionDate(payment.getDatePaid());
        arTransaction.setAmount(payment.getPaidAmount());
        arTransaction.setPaymenttype((payment.getPaymentMethod().equals(String.valueOf(2))) ? 2 : 13);
        arTransaction.setRemitIdentification(payment.getLast4());
        arTransaction.setInvoiceNumber(0L);
        arTransaction.setRemark(remark);
        arTransaction.setTotalAppliedAmount(appliedAmount);

        arTransaction.setIsOpen_YN(false);

        return pdARTransaction.create(arTransaction);
    }
}
