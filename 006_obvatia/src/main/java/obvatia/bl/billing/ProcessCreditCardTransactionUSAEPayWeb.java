/*
 * Runs card and e-check payments through a hosted web form: it builds the form request, records a
 * pending payment session, and later settles or reports the payment that the gateway received.
 * getEbizWebFormURL checks the plant's gateway settings, registers the customer with the gateway
 * if needed, and stores a session whose lookup key is embedded in the return URLs.
 * processEBIZPayment or processingPaymentDeclined then takes that key, loads the session lines and
 * removes the session. processPayment books the payment, the surcharge and early-payment
 * discounts, applies open credits and invoices, and mutates the shared PaymentDto along the way.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDCashApplication;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDWebPortalPaymentSessLine;
import obvatia.dal.billing.PDWebPortalPaymentSession;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebPaymentProcessException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSCripto;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.ws.usaepay.web.USAEPayWebClient;
import obvatia.ws.usaepay.web.domain.EbizWebFormDto;
import obvatia.ws.usaepay.web.domain.PaymentDto;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ProcessCreditCardTransactionUSAEPayWeb extends ProcessPaymentFromWeb {

    /**
     * Return pages for the hosted form; each one has the session's transaction lookup key appended
     * so the page can find the session again.
     */
    private static final String RETURN_PAGE_PAYMENT_ACCEPTED = "/pages/billing/cardpaymentaction.xhtml?arTransaction=";
    private static final String RETURN_PAGE_PAYMENT_ERROR = "/pages/billing/cardpaymenterror.xhtml?arTransaction=";
    private static final String RETURN_PAGE_PAYMENT_CANCEL = "/pages/billing/cardpaymenterror.xhtml?arTransaction=";
    public static final String SPACE = " ";
    public static final String NEW_LINE = "\n";

    /**
     * Data-access and service collaborators shared by every method below; the class keeps no
     * per-request state in fields.
     */
    private BillingService billingService;
    private PDCustomer pdCustomer;
    private PDCreditCardTransaction pdCreditCardTransaction;
    private PDARTransaction pdARTransaction;
    private PDARTransactionType pdARTransactionType;
    private PDCustomerBillingInfo pdCustomerBillingInfo;
    private PDCountry pdCountry;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDCashApplication pdCashApplication;
    private PDWebPortalPaymentSessLine pdWebPortalPaymentSessLine;
    private PDWebPortalPaymentSession pdWebPortalPaymentSession;
    private PDContactPerson pdContactPerson;
    private DatabaseSettingsCache databaseSettingsCache;

    /**
     * The session is created before the URLs are set because its lookup key is part of each return
     * URL. The result carries the form URL as its name and the lookup key as its number. Any
     * failure, including validation failures, is rethrown as a WebPaymentProcessException with the
     * same message.
     */
    public DTONumber getEbizWebFormURL(DTOCardPaymentRequest dtoCardPaymentRequest) throws WebPaymentProcessException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");
        DTONumber result = new DTONumber();
        String urlString = "";
        try {
            PlantCreditCardEBC plantCreditCardEBC = billingService.genericLoad(getCurrentPlant().getID(), PlantCreditCardEBC.class);
            // Runs before any gateway call, so a mismatched environment or an invalid portal
            // session stops the request before a customer is registered with the gateway.
            doPreliminaryValidations(dtoCardPaymentRequest.getCustomerID(), dtoCardPaymentRequest.getWebUserID(), res, plantCreditCardEBC);

            USAEPayWebClient wsClient = new USAEPayWebClient(plantCreditCardEBC);
            Customer customer = getCustomerForEBIZ(dtoCardPaymentRequest.getCustomerID(), res, wsClient);

            EbizWebFormDto ebizFormDTO = prepareEbizFormDTO(dtoCardPaymentRequest, customer);

            // The session amount is the form total, which already includes the surcharge.
            long transactionLookupKey = createWEBPortalPaymentSession(dtoCardPaymentRequest, ebizFormDTO.getTotalAmount(), plantCreditCardEBC);
            ebizFormDTO.setTransactionLookupKey(transactionLookupKey);
            ebizFormDTO.setApprovedURL(dtoCardPaymentRequest.getWebPortalAppContextPath() + RETURN_PAGE_PAYMENT_ACCEPTED + transactionLookupKey);
            ebizFormDTO.setDeclinedURL(dtoCardPaymentRequest.getWebPortalAppContextPath() + RETURN_PAGE_PAYMENT_ERROR + transactionLookupKey);
            ebizFormDTO.setErrorURL(dtoCardPaymentRequest.getWebPortalAppContextPath() + RETURN_PAGE_PAYMENT_ERROR + transactionLookupKey);
            urlString = wsClient.getEbizWebFormURL(ebizFormDTO);
            result.setName(urlString);
            result.setNumber(transactionLookupKey);
            return result;
        } catch (Exception exc) {
            throw new WebPaymentProcessException(exc.getMessage(), exc);
        }
    }

    /**
     * The plant environment value must agree with the server's environment stage: 0 is rejected
     * when the stage is "Production", and 1 is rejected when it is "Test". Any other combination,
     * including a stage that is neither string, goes on to the web portal session check.
     */
    public void doPreliminaryValidations(long customerID, long currentWebUserID, ABSResourceBundle res, PlantCreditCardEBC plantCreditCardEBC) throws ServerArchipelException {
        String envStage = databaseSettingsCache.getEnvironmentStage();
        if (plantCreditCardEBC.getEnvironment() == 0 && "Production".equals(envStage)) {
            throw new WebPaymentProcessException(res.getString("msgEbizTestEnvProduction"));
        }
        if (plantCreditCardEBC.getEnvironment() == 1 && "Test".equals(envStage)) {
            throw new WebPaymentProcessException(res.getString("msgEbizProductionEnvTest"));
        }
        checkWebPortalSession(customerID, currentWebUserID, res);
    }

    /**
     * Builds one session line per AR transaction in the request, in request order, and saves the
     * session together with its lines in one genericCreate call. The returned key is read from the
     * session after the save.
     */
    protected long createWEBPortalPaymentSession(DTOCardPaymentRequest dtoCardPaymentRequest, double amount, PlantCreditCardEBC plantCreditCardEBC) throws ServerArchipelException {
        WebPortalPaymentSession webPortalPaymentSession = buildWebPortalPaymentSession(dtoCardPaymentRequest, amount, plantCreditCardEBC);
        List<WebPortalPaymentSessLine> lines = new ArrayList<>(dtoCardPaymentRequest.getArTransactions().size());
        for (ARTransaction art : dtoCardPaymentRequest.getArTransactions()) {
            lines.add(buildWebPortalPaymentSessionLine(art));
        }
        webPortalPaymentSession.setLines(lines);
        billingService.genericCreate(webPortalPaymentSession);
        return webPortalPaymentSession.getTransactionLookupKey();
    }

    protected WebPortalPaymentSession buildWebPortalPaymentSession(DTOCardPaymentRequest dtoCardPaymentRequest, double amount, PlantCreditCardEBC plantCreditCardEBC) throws ServerArchipelException {
        WebPortalPaymentSession webPortalPaymentSession = super.buildWebPortalPaymentSession(dtoCardPaymentRequest);
        webPortalPaymentSession.setAmount(amount - (dtoCardPaymentRequest.getProcessOpenCredits() == 1 ? dtoCardPaymentRequest.getProcessOpenCredits() : 0));
        webPortalPaymentSession.setEnvironment((byte) plantCreditCardEBC.getEnvironment());
        webPortalPaymentSession.setPaymentSurcharge(dtoCardPaymentRequest.getSurcharge());
        return webPortalPaymentSession;
    }

    /**
     * A payment discount is looked up only for AR transactions that have nothing applied yet;
     * lines with a partial application keep whatever discount the superclass line has.
     */
    @Override
    protected WebPortalPaymentSessLine buildWebPortalPaymentSessionLine(ARTransaction art) throws ServerArchipelException {
        WebPortalPaymentSessLine line = super.buildWebPortalPaymentSessionLine(art);
        if (art.getTotalAppliedAmount() == 0.0) {
            line.setPaymentDiscountAmount(pdARTransaction.getDiscountAmountART(art.getID()));
        }
        return line;
    }

    /**
     * Fills the hosted-form request from the customer and from the invoices behind the selected AR
     * transactions. Invoice numbers are de-duplicated in first-seen order, and they are sent
     * joined with commas.
     */
    protected EbizWebFormDto prepareEbizFormDTO(DTOCardPaymentRequest dtoCardPaymentRequest, Customer customer) throws ServerArchipelException {
        EbizWebFormDto ebizFormDTO = new EbizWebFormDto();
        ebizFormDTO.setCustomerId(customer.getNumber());
        ebizFormDTO.setCustFullName(customer.getLegalName());
        Country country = pdCountry.getCountryOfCustomer(customer.getDebtor().getID());
        if (country != null) {
            ebizFormDTO.setCountryCode(country.getCode());
        }
        ebizFormDTO.setClerk(dtoCardPaymentRequest.getWebUserName());
        ebizFormDTO.setDescription(dtoCardPaymentRequest.getRemark());
        double taxAmount = 0;
                
        List<Long> invoiceNumberList = dtoCardPaymentRequest.getArTransactions().stream()
        		.map(ARTransaction::getInvoiceNumber)
        		.distinct()
        		.collect(Collectors.toList());
        
        Map<Long, InvoiceHeader> invoices = pdInvoiceHeader.loadInvoicesForEBiz(invoiceNumberList);
        // The currency comes from the invoice of the first AR transaction, so the request needs at
        // least one AR transaction, and that invoice must be in the loaded map.
        ebizFormDTO.setCurrencyCode(invoices.get(dtoCardPaymentRequest.getArTransactions().get(0).getInvoiceNumber()).getCurrency().getCode());
               
        ebizFormDTO.setInvoiceNumber(invoiceNumberList.stream().map(String::valueOf).collect(Collectors.joining(",")));
        
        // LinkedHashSet drops duplicate e-mails and purchase orders but keeps them in first-seen
        // order.
        Set<String> emailList = new LinkedHashSet<>();
        Set<String> poList = new LinkedHashSet<>();
        for (ARTransaction arTransaction : dtoCardPaymentRequest.getArTransactions()) {
        	// Each invoice is counted once: after it is used, it is removed from the map, so later
        	// AR transactions on the same invoice get null and are skipped. For example, two
        	// transactions on one invoice with payThisAmount 121 and totalAmountExclVAT 100 add 21
        	// to the tax amount once, not 42.
        	InvoiceHeader ih = invoices.get(arTransaction.getInvoiceNumber());
        	if (ih != null) {
	            taxAmount += ih.getPayThisAmount() - ih.getTotalAmountExclVAT();
	            if(ih.getEmailAddress() != null)
	            	emailList.add(ih.getEmailAddress());
	            poList.add(ih.getPurchaseOrder());
	            invoices.remove(arTransaction.getInvoiceNumber());
        	}
        }
        
        ebizFormDTO.setEmailAddress(emailList.stream().collect(Collectors.joining(";")));
        ebizFormDTO.setPoNum(poList.stream().collect(Collectors.joining(",")));
        // The total charged is the paid amount plus the surcharge, for example 250 + 5 = 255, and
        // the amount due is set to that same total.
        ebizFormDTO.setTotalAmount(dtoCardPaymentRequest.getPaidAmount() + dtoCardPaymentRequest.getSurcharge());
        ebizFormDTO.setAmountDue(ebizFormDTO.getTotalAmount());
        ebizFormDTO.setTaxAmount(taxAmount);
        ebizFormDTO.setPayByType(dtoCardPaymentRequest.getPayByType());
        return ebizFormDTO;
    }

    /**
     * Loads the customer and makes sure the gateway has a profile for it. If the stored profile
     * number is null or empty, the customer is added through the gateway client, and the returned
     * number is encrypted and written to CUSTOMERBILLINGINFO. A customer without billing info is
     * rejected before the gateway is contacted.
     */
    protected Customer getCustomerForEBIZ(long customerID, ABSResourceBundle res, USAEPayWebClient wsClient) throws ServerArchipelException {
        Customer customer = pdCustomer.loadCustInfoForEbizWeb(customerID);
        if (customer.getCustomerBillingInfo() == null) {
            throw new WebPaymentProcessException(res.getString("msgCustomerDoesNotHaveACorrespondingCustomerBillingInfo"));
        }

        String profileNumber = null;
        profileNumber = customer.getCustomerBillingInfo().getProfileNumber();
        if (profileNumber == null || profileNumber.isEmpty()) {
            profileNumber = wsClient.addCustomer(customer);
            // The gateway customer already exists at this point, so a failed database update is
            // reported with its own message rather than the generic one.
            try {
                pdCustomerBillingInfo.updateColumn("CUSTOMERBILLINGINFO", "CUSTOMER_ID", customerID,
                        "PROFILENUMBER", ABSCripto.encryptPassword(profileNumber), Types.CHAR);
            } catch (Exception exc) {
                throw new WebPaymentProcessException(res.getString("msgExceptionOccurredWhileTryingToUpdateCustomerProfileNumber") + exc.getMessage(), exc);
            }
        }
        return customer;
    }

    /**
     * Settles the payment the gateway received for a session. The session's start timestamp and
     * open-credit flag are read from WEBPORTALPAYMENTSESSION by lookup key. Received payments are
     * then searched from that time on. If the search finds nothing, no booking happens, the
     * session is kept and the method returns null.
     */
    public DTOPaymentInfo processEBIZPayment(Customer customer, long transactionLookupKey, long webUserId) throws ServerArchipelException {
        DTOPaymentInfo paymentInfo = null;
        ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");
        PlantCreditCardEBC plantCreditCardEBC = billingService.genericLoad(getCurrentPlant().getID(), PlantCreditCardEBC.class);
        try {
            USAEPayWebClient wsClient = new USAEPayWebClient(plantCreditCardEBC);
            Timestamp fromPaymentRequestDateTime = (Timestamp) HelperService.getObjectByCode("WEBPORTALPAYMENTSESSION",
                    "STARTTIMESTAMP", 1, new String[]{"TRANSACTIONLOOKUPKEY"}, new Object[]{transactionLookupKey});
            PaymentDto payment = null;
            byte processOpenCredits = Byte.parseByte(HelperService.getObjectByCode("WEBPORTALPAYMENTSESSION",
                    "PROCESSOPENCREDITS", 1, new String[]{"TRANSACTIONLOOKUPKEY"}, new Object[]{transactionLookupKey}).toString());
            boolean shouldProcessOpenCredits = processOpenCredits == 1;
            List<PaymentDto> paymentList = wsClient.searchEbizWebFormReceivedPayments(customer.getNumber(), fromPaymentRequestDateTime, transactionLookupKey);
            if (paymentList != null && !paymentList.isEmpty()) {
                // Only the first payment found is booked.
                payment = paymentList.get(0);
                List<WebPortalPaymentSessLine> webPortalPaymentSessLines = pdWebPortalPaymentSessLine.loadAllForProcessPayments(transactionLookupKey);
                processPayment(payment, webPortalPaymentSessLines, customer, webUserId, shouldProcessOpenCredits);
                // The session is removed only after processPayment succeeds; an exception inside
                // processPayment leaves it in place.
                pdWebPortalPaymentSession.remove(transactionLookupKey);
                // By this point processSurcharge may have taken the surcharge off payment's paid
                // amount, so the amount passed here excludes it and getPaymentInfoAfterPayment
                // adds it back for the total.
                paymentInfo = getPaymentInfoAfterPayment(payment.getPaidAmount(), webPortalPaymentSessLines.get(0).getWebPortalPaymentSession().getPaymentSurcharge(), customer, plantCreditCardEBC);
                // A transaction reference of -1 and the true flag mark this as the
                // accepted-payment mail.
                sendMail(paymentInfo, -1, payment, true, webPortalPaymentSessLines, res);
            }
            return paymentInfo;
        } catch (Exception exc) {
            throw new WebPaymentProcessException(exc.getMessage(), exc);
        }
    }

    /**
     * Handles a declined payment: nothing is booked, but the session is closed and a decline mail
     * is sent.
     */
    public DTOPaymentInfo processingPaymentDeclined(Customer cust, long transactionLookupKey, long transRefNum, double authAmount) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");
        PlantCreditCardEBC plantCreditCardEBC = billingService.genericLoad(getCurrentPlant().getID(), PlantCreditCardEBC.class);
        // Lines must be loaded before the session is removed, because the surcharge is read from
        // the session these lines reference.
        List<WebPortalPaymentSessLine> webPortalPaymentSessLines = pdWebPortalPaymentSessLine.loadAllForProcessPayments(transactionLookupKey);
        pdWebPortalPaymentSession.remove(transactionLookupKey);
        // The authorised amount includes the surcharge, so it is taken off to get the payment
        // amount, for example 105 − 5 = 100.
        double paidAmount = authAmount - webPortalPaymentSessLines.get(0).getWebPortalPaymentSession().getPaymentSurcharge();
        DTOPaymentInfo paymentInfo = getPaymentInfoAfterPayment(paidAmount, webPortalPaymentSessLines.get(0).getWebPortalPaymentSession().getPaymentSurcharge(), cust, plantCreditCardEBC);
        sendMail(paymentInfo, transRefNum, null, false, webPortalPaymentSessLines, res);
        return paymentInfo;
    }

    /**
     * The total paid is amount plus surcharge. The e-mail address comes from the customer's
     * invoice contact person, and the number of decimals comes from the customer's currency.
     */
    private DTOPaymentInfo getPaymentInfoAfterPayment(double amount, double surcharge, Customer customer, PlantCreditCardEBC plantCreditCardEBC) throws ServerArchipelException {
        DTOPaymentInfo dtoPaymentInfo = new DTOPaymentInfo();
        dtoPaymentInfo.setSurcharge(surcharge);
        dtoPaymentInfo.setAmount(amount);
        dtoPaymentInfo.setTotalPaidAmount(amount + surcharge);
        dtoPaymentInfo.setMessage(plantCreditCardEBC.getMessage());
        String emailAddress = pdContactPerson.getEmailForInvoiceContactPerson(customer.getID());
        dtoPaymentInfo.setEmailAddress(emailAddress);
        dtoPaymentInfo.setInvoiceAmountDecimals(customer.getCurrency().getInvoiceAmountDecimals());
        return dtoPaymentInfo;
    }

    /**
     * Books a received payment against the session lines. The order of the steps matters:
     * processSurcharge lowers payment's paid amount by the surcharge before
     * processEarlyPaymentDiscount uses that amount as its running balance, and discounts reduce
     * each line's open difference before invoices are applied. All amounts come from the first
     * line's session, so the list must not be empty.
     */
    protected void processPayment(PaymentDto payment, List<WebPortalPaymentSessLine> webPortalPaymentSessLineList, Customer customer, long webUserId, boolean processOpenCredits) throws ServerArchipelException {

        // The remit batch is chosen by payment type: 13 for the "eC" payment method and 10 for any
        // other method.
        int paymentType = ("eC".equals(payment.getPaymentMethod()) ? 13 : 10);
        DTODouble remitBatchIdAndAmount = getRemitBatch(paymentType, customer);
        updateRemitBatchAmount(payment, remitBatchIdAndAmount);
        long arTransactionTypeID = pdARTransactionType.getARTransactionTypeID("C", 5);

        double amountToPay = webPortalPaymentSessLineList.stream().mapToDouble(line -> line.getArTransation().getAmountOpenDifference()).sum();
        double openCreditAmount = processOpenCredits ? webPortalPaymentSessLineList.get(0).getWebPortalPaymentSession().getOpenCreditAmount() : 0;
        double discounts = webPortalPaymentSessLineList.stream().mapToDouble(line -> line.getPaymentDiscountAmount()).sum();
        // The applied amount is what the lines still owe, plus the surcharge, minus open credits
        // and discounts, capped at what was paid. Example: open 100, surcharge 3, open credit 20,
        // discounts 2 gives 81; with a paid amount of 90 the applied amount is 81.
        double toBeAppliedAmount = Math.min((amountToPay
                + webPortalPaymentSessLineList.get(0).getWebPortalPaymentSession().getPaymentSurcharge()) - openCreditAmount - discounts, payment.getPaidAmount());
        
        double amountToPayIncludingSurcharge = ABSNumberUtils.round(amountToPay + webPortalPaymentSessLineList.get(0).getWebPortalPaymentSession().getPaymentSurcharge(), customer.getCurrency().getInvoiceAmountDecimals());

        // The payment stays open only when more was paid than the rounded amount owed including
        // surcharge. For example, 103.00 owed and 110 paid gives true, so the excess stays
        // available on the payment transaction.
        boolean isPaymentOpen = ABSNumberUtils.compareDoubles(amountToPayIncludingSurcharge, payment.getPaidAmount()) < 0;

        long arTransactionId = createARTransaction(arTransactionTypeID, remitBatchIdAndAmount.getID(), payment, customer,
                webPortalPaymentSessLineList.get(0).getWebPortalPaymentSession().getReference(), isPaymentOpen, toBeAppliedAmount);

        List<Long> invoiceHeaderIDList = webPortalPaymentSessLineList.stream().map(wpsl -> wpsl.getArTransation().getInvoiceHeader().getID()).distinct().collect(Collectors.toList());

        // The credit card transaction is linked to an invoice header only when every line belongs
        // to the same invoice; otherwise -1 is passed.
        createCreditCardTransaction(payment, customer, arTransactionId, webUserId, invoiceHeaderIDList.size() == 1 ? invoiceHeaderIDList.get(0) : -1);

        if (webPortalPaymentSessLineList.get(0).getWebPortalPaymentSession().getPaymentSurcharge() > 0) {
            processSurcharge(customer, remitBatchIdAndAmount.getID(), payment, webPortalPaymentSessLineList.get(0).getWebPortalPaymentSession().getPaymentSurcharge(), arTransactionId);
        }

        processEarlyPaymentDiscount(webPortalPaymentSessLineList, payment, remitBatchIdAndAmount.getID(), customer, processOpenCredits);
        if (processOpenCredits) {
            applyOpenCreditsWithPaymentTransactions(webPortalPaymentSessLineList, customer);
        }
        applyInvoicesWithPaymentTransactions(webPortalPaymentSessLineList, payment, arTransactionId, customer);
    }

    /**
     * Adds the gateway's payment method as the card brand on top of the superclass record.
     */
    @Override
    protected CreditCardTransaction buildCreditCardTransaction(PaymentDto payment, Customer customer, long arTransactionId, long webUserId, long invoiceHeaderId) {
        CreditCardTransaction creditCardTransaction = super.buildCreditCardTransaction(payment, customer, arTransactionId, webUserId, invoiceHeaderId);
        creditCardTransaction.setCardBrand(payment.getPaymentMethod());
        return creditCardTransaction;
    }

    /**
     * Creates the credit AR transaction for the whole paid amount, before the surcharge is
     * deducted. The remit identification is the card's last four digits and the invoice number is
     * 0. The payment type is 13 for "eC" and 2 for any other method, which differs from the values
     * used for the remit batch.
     */
    private long createARTransaction(long artTypeID, long remitBatchId, PaymentDto payment, Customer customer, String remark, boolean open, double appliedAmount) throws ServerArchipelException {
        ARTransaction arTransaction = buildARTransaction(artTypeID, remitBatchId, customer);
        arTransaction.setArtransactionDate(payment.getDatePaid());
        arTransaction.setAmount(payment.getPaidAmount());
        arTransaction.setPaymenttype(("eC".equals(payment.getPaymentMethod()) ? 13 : 2));
        arTransaction.setRemitIdentification(payment.getLast4());
        arTransaction.setInvoiceNumber(0);
        arTransaction.setRemark(remark);
        arTransaction.setTotalAppliedAmount(appliedAmount);
        arTransaction.setIsOpen_YN(open);
        return pdARTransaction.create(arTransaction);
    }

    /**
     * Extends the superclass payment info with the discount summed over the requested AR
     * transactions, plus the plant's minimum payment amount and its surcharge limits.
     */
    @Override
    public DTOCardPaymentInfo getPaymentInfo(DTOCardPaymentRequest dtoCardPaymentRequest) throws ServerArchipelException {
        DTOCardPaymentInfo paymentInfo = super.getPaymentInfo(dtoCardPaymentRequest);
        paymentInfo.setPaymentDiscount(pdARTransaction.getDiscountAmount(dtoCardPaymentRequest.getArTransactions().stream().map(ARTransaction::getID).collect(Collectors.toList())));
        PlantCreditCardEBC plantCreditCardEBC = billingService.genericLoad(getCurrentPlant().getID(), PlantCreditCardEBC.class);
        paymentInfo.setMinPayAmount(plantCreditCardEBC.getMinPaymentAmount());
        paymentInfo.setSurchargePercentage(plantCreditCardEBC.getSurchargePercentage());
        paymentInfo.setMaxSurchargeAmount(plantCreditCardEBC.getMaxSurchargeAmount());
        return paymentInfo;
    }

    /**
     * Books the surcharge only if a debit AR transaction type exists; otherwise nothing is created
     * and payment is left unchanged. When it is booked, the paid amount drops by the surcharge,
     * rounded to the currency's decimals. For example, 105.00 − 5.00 = 100.00 is what the later
     * discount and invoice steps see.
     */
    public void processSurcharge(Customer customer, long remitBatchID, PaymentDto payment, double surchargeAmount, long arTransactionId) throws ServerArchipelException {
        long artTypeId = pdARTransactionType.getARTransactionTypeID("D", 4);
        if (artTypeId > 0) {
            long artSurchargeId = createSurchargeARTransaction(customer, remitBatchID, payment, surchargeAmount, artTypeId);
            createSurchargeCashApplication(payment, surchargeAmount, arTransactionId, artSurchargeId);
            payment.setPaidAmount(ABSNumberUtils.round(payment.getPaidAmount() - surchargeAmount, customer.getCurrency().getInvoiceAmountDecimals()));
        }
    }

    /**
     * Links the payment credit to the surcharge debit for the full surcharge amount, with origin 6
     * and the payment date, and marks the application as applied.
     */
    private void createSurchargeCashApplication(PaymentDto payment, double surchargeAmount, long arTransactionId, long artSurchargeId) throws ServerArchipelException {
        CashApplication cashApplication = new CashApplication(-1);
        cashApplication.setCreditARTransaction(new ARTransaction(arTransactionId));
        cashApplication.setDebitARTransaction(new ARTransaction(artSurchargeId));
        cashApplication.setApplySystemUserID(0);
        cashApplication.setAmount(surchargeAmount);
        cashApplication.setOrigin((byte) 6);
        cashApplication.setApplyDate(payment.getDatePaid());
        cashApplication.setUnapplied_YN(false);
        pdCashApplication.createInfo(cashApplication);
    }

    /**
     * The surcharge debit is created fully applied, since createSurchargeCashApplication
     * immediately settles it from the payment. Its remark carries the payment's multiple-invoices
     * value.
     */
    private long createSurchargeARTransaction(Customer customer, long remitBatchID, PaymentDto payment, double surchargeAmount, long artTypeId) throws ServerArchipelException {
        ARTransaction artSurcharge = buildARTransaction(artTypeId, remitBatchID, customer);
        artSurcharge.setPaymenttype(8);
        artSurcharge.setDebitCredit("D");
        artSurcharge.setInvoiceNumber(payment.getInvoiceNumber());
        artSurcharge.setArtransactionDate(payment.getDatePaid());
        artSurcharge.setAmount(surchargeAmount);
        artSurcharge.setTotalAppliedAmount(surchargeAmount);
        artSurcharge.setRemark(payment.getMultipleInvoices());
        long artSurchargeId = pdARTransaction.create(artSurcharge);

        // Writes the new surcharge transaction's own ID into its ORIGINALTRANSACTION_ID column.
        pdCreditCardTransaction.updateColumn("ARTRANSACTION",
                "ORIGINALTRANSACTION_ID",
                artSurchargeId,
                artSurchargeId);
        return artSurchargeId;
    }

    /**
     * Walks the lines in order with a running balance: the paid amount after the surcharge, plus
     * open credits when they are processed. A line gets its discount only if the balance plus that
     * discount covers the line amount. The balance is then reduced by the line amount and
     * increased by the discount. Example: a balance of 100 and a line of 50 with a discount of 1
     * qualifies (50 ≤ 101), and the balance becomes 51.
     */
    private void processEarlyPaymentDiscount(List<WebPortalPaymentSessLine> webPortalPaymentSessLineList,
            PaymentDto payment, long remitBatchId, Customer customer, boolean processOpenCredits) throws ServerArchipelException {
        // Without a credit AR transaction type for discounts, no discount is booked at all.
        long artTypeId = pdARTransactionType.getARTransactionTypeID("C", 4);
        if (artTypeId > 0) {
            double appliedAmount = payment.getPaidAmount()
                    + (processOpenCredits ? webPortalPaymentSessLineList.get(0).getWebPortalPaymentSession().getOpenCreditAmount() : 0);
            for (WebPortalPaymentSessLine webPortalPaymentSessLine : webPortalPaymentSessLineList) {
                if (webPortalPaymentSessLine.getPaymentDiscountAmount() > 0
                        && ABSNumberUtils.compareDoubles(webPortalPaymentSessLine.getAmount(), appliedAmount + webPortalPaymentSessLine.getPaymentDiscountAmount()) <= 0) {
                    appliedAmount = ABSNumberUtils.round(appliedAmount - webPortalPaymentSessLine.getAmount(), customer.getCurrency().getInvoiceAmountDecimals());
                    appliedAmount += webPortalPaymentSessLine.getPaymentDiscountAmount();
                    long arTransactionId = createDiscountARTransaction(artTypeId, remitBatchId, payment.getDatePaid(), webPortalPaymentSessLine, customer);
                    // The discount credit is applied to the line's own AR transaction, so the
                    // invoice is partly settled by the discount before any payment is applied.
                    createCashApplication(new ARTransaction(arTransactionId), webPortalPaymentSessLine.getArTransation(), webPortalPaymentSessLine.getPaymentDiscountAmount(), payment.getDatePaid());
                    pdARTransaction.updateARTransactionTotalAmount(webPortalPaymentSessLine.getArTransation().getID(), webPortalPaymentSessLine.getPaymentDiscountAmount());
                    // Updates the in-memory open difference and then reloads the open flag from
                    // the database, so the later application steps see the discounted state.
                    webPortalPaymentSessLine.getArTransation().setAmountOpenDifference(webPortalPaymentSessLine.getArTransation().getAmountOpenDifference() - webPortalPaymentSessLine.getPaymentDiscountAmount());
                    String artIsOpen = (String) HelperService.getObjectByCode("ARTRANSACTION", "ISOPEN_YN", 1,
                            new String[]{"ARTRANSACTION_ID"}, new Object[]{webPortalPaymentSessLine.getArTransation().getID()});
                    webPortalPaymentSessLine.getArTransation().setIsOpen_YN("Y".equals(artIsOpen));
                }
            }
        }

    }

    /**
     * Creates a fully applied credit for the line's discount, dated with the payment date, with
     * payment type 9 and the line's invoice number as remit identification.
     */
    private long createDiscountARTransaction(long artTypeID, long remitBatchId, Date paidDate,
            WebPortalPaymentSessLine webPortalPaymentSessLine, Customer customer) throws ServerArchipelException {
        ARTransaction arTransaction = buildARTransaction(artTypeID, remitBatchId, customer);
        arTransaction.setArtransactionDate(paidDate);
        arTransaction.setAmount(webPortalPaymentSessLine.getPaymentDiscountAmount());
        arTransaction.setPaymenttype(9);
        arTransaction.setRemitIdentification(String.valueOf(webPortalPaymentSessLine.getArTransation().getInvoiceNumber()));
        arTransaction.setInvoiceNumber(0);
        arTransaction.setTotalAppliedAmount(webPortalPaymentSessLine.getPaymentDiscountAmount());
        return pdARTransaction.create(arTransaction);
    }
}
