/*
 * Supports paying a customer's open invoices from the web portal. It blocks a second payment
 * attempt for the same customer, records a payment session with one line per selected AR
 * transaction, and, given a gateway result as a PaymentDto, writes the credit-card transaction,
 * the remit batch total and the cash applications that settle invoices. Payment money, and open
 * credits when the session carries an open-credit amount, are applied line by line. Each
 * application raises the applied and paid totals and re-reads the open flag from the database, so
 * the in-memory lines follow the stored rows. The payer is then emailed an approved or declined
 * summary, while proceedToPayment itself rejects every request.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCashApplication;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.billing.PDWebPortalPaymentSession;
import obvatia.dto.DTODouble;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebPaymentProcessException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.ws.usaepay.web.domain.PaymentDto;

import java.sql.Date;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ProcessPaymentFromWeb implements MethodObject {

	/**
	 * Window in whole minutes during which another web user's session blocks a new payment;
	 * ChronoUnit.MINUTES.between truncates, so a session started 2 minutes 59 seconds ago still
	 * measures 2 and blocks.
	 */
	private static final long TWO_MINUTES = 2L;
	public static final String SPACE = " ";
	public static final String NEW_LINE = "\n";

	/**
	 * Collaborators only; no per-payment state is kept in fields, so each request's data travels
	 * through parameters and the session and line objects.
	 */
	private BillingService billingService;
	
	private PDCreditCardTransaction pdCreditCardTransaction;

	private PDRemitBatch pdRemitBatch;

	private PDARTransaction pdARTransaction;
	
	private PDInvoiceHeader pdInvoiceHeader;
	
	private PDCashApplication pdCashApplication;

	private PDWebPortalPaymentSession pdWebPortalPaymentSession;
	
	private AppServerCache appServerCache;
	
	/**
	 * Pays through the gateway of the subclass; without a gateway no payment method is valid.
	 */
	public DTOPaymentInfo proceedToPayment(DTOCardPaymentRequest dtoCardPaymentRequest, Customer customer) throws ServerArchipelException {
		// The message comes from the CreditCardTransaction_Res bundle, not from a bundle passed in
		// by the caller.
		throw new WebPaymentProcessException(ABSResourceBundle.getBundle("CreditCardTransaction_Res").getString("msgInvalidPaymentMethod"));
	}

	/**
	 * Walks every stored session of the customer: the current user's own sessions are deleted so
	 * that user can start again, another user's session of at most two minutes aborts with
	 * msgPendingPaymentExists, and older ones are deleted as stale. Example: user 5 started 1
	 * minute ago and current user 7 arrives, 1 <= 2, so it throws. Deletions issued for earlier
	 * entries have already been sent when a later entry throws.
	 */
	public void checkWebPortalSession(long customerID, long currentWebUserID, ABSResourceBundle res) throws ServerArchipelException {
	
		List<WebPortalPaymentSession> webPaymentList = pdWebPortalPaymentSession.getInfoForCustomer(customerID);

    	// Check for sessions for the same customerID
		for (WebPortalPaymentSession webPortalPaymentSession : webPaymentList) {
			// check for the same customer and web user
			if (webPortalPaymentSession.getWebUser().getID() == currentWebUserID) {
				pdWebPortalPaymentSession.deleteWebPortalSession(currentWebUserID, customerID);
				continue;
			}
			// another web user started the payment process
			long duration  = ChronoUnit.MINUTES.between(webPortalPaymentSession.getStartTimestamp().toLocalDateTime(), LocalDateTime.now());
			if (duration <= ProcessPaymentFromWeb.TWO_MINUTES) {
				throw new WebPaymentProcessException(res.getString("msgPendingPaymentExists"));
			}
			// remove session that last longer
			pdWebPortalPaymentSession.deleteWebPortalSession(webPortalPaymentSession.getWebUser().getID(), customerID);
		}
		
	}
	
	/**
	 * Builds the header, adds one line per AR transaction in request order, persists both through
	 * genericCreate and returns the lookup key. An empty transaction list fails in
	 * buildWebPortalPaymentSession at get(0) before anything is stored.
	 */
	protected long createWEBPortalPaymentSession(DTOCardPaymentRequest dtoCardPaymentRequest) throws ServerArchipelException {

		WebPortalPaymentSession webPortalPaymentSession = buildWebPortalPaymentSession(dtoCardPaymentRequest);
		
		// lines
		ArrayList<WebPortalPaymentSessLine> lines = new ArrayList<WebPortalPaymentSessLine>(dtoCardPaymentRequest.getArTransactions().size());
		for (ARTransaction art : dtoCardPaymentRequest.getArTransactions()) {
			lines.add(buildWebPortalPaymentSessionLine(art));
		}
		
		webPortalPaymentSession.setLines(lines);
		billingService.genericCreate(webPortalPaymentSession);
		return webPortalPaymentSession.getTransactionLookupKey();
	}

	protected WebPortalPaymentSession buildWebPortalPaymentSession(DTOCardPaymentRequest dtoCardPaymentRequest) throws ServerArchipelException {
		WebPortalPaymentSession webPortalPaymentSession = new WebPortalPaymentSession();
		// The lookup key is the ID of the first selected AR transaction, so the order of the
		// request's list decides the key.
		webPortalPaymentSession.setTransactionLookupKey(dtoCardPaymentRequest.getArTransactions().get(0).getID());
		webPortalPaymentSession.setWebUser(new WEBUser(dtoCardPaymentRequest.getWebUserID()));
		webPortalPaymentSession.setCustomer(new Customer(dtoCardPaymentRequest.getCustomerID()));
		webPortalPaymentSession.setReference(dtoCardPaymentRequest.getRemark());
		// The open-credit amount is read from the database when the session is built, not taken
		// from the request; applyOpenCreditsWithPaymentTransactions later reads it back from this
		// session as its budget.
		webPortalPaymentSession.setOpenCreditAmount(pdARTransaction.getOpenCreditAmount(dtoCardPaymentRequest.getCustomerID()));
		webPortalPaymentSession.setAmount(dtoCardPaymentRequest.getPaidAmount());
		webPortalPaymentSession.setProcessOpenCredits(dtoCardPaymentRequest.getProcessOpenCredits());
		return webPortalPaymentSession;
	}
	
	protected WebPortalPaymentSessLine buildWebPortalPaymentSessionLine(ARTransaction art) throws ServerArchipelException {
		WebPortalPaymentSessLine line = new WebPortalPaymentSessLine();
		line.setDbFlag('I');
		line.setArTransation(art);
		// The line amount is the remaining balance rounded to the currency's invoice decimals,
		// e.g. amount 150, applied 40.25 with 2 decimals gives 109.75.
		line.setAmount(ABSNumberUtils.round(art.getAmount() - art.getTotalAppliedAmount(), art.getCurrency().getInvoiceAmountDecimals()));
		return line;
	}
	
	/**
	 * Spends the paid amount across the lines in list order, giving each its full open difference
	 * until the money runs short. The line reached last gets only the remainder. Example: paid
	 * 100, lines open 60 and 70: the first gets 60, the remainder 40 is below 70 so the second
	 * gets 40, and 100 is returned. The result is lower than the paid amount when the open amounts
	 * add up to less.
	 */
	public double applyInvoicesWithPaymentTransactions(List<WebPortalPaymentSessLine> webPortalPaymentSessLineList,
			PaymentDto payment, long arTransactionId, Customer customer) throws ServerArchipelException {
		
		double appliedAmount = 0;
		
		for (WebPortalPaymentSessLine webPortalPaymentSessLine : webPortalPaymentSessLineList) {

			// There is no break, so once the paid amount is used up the remaining lines are still
			// visited but left unchanged.
			if (ABSNumberUtils.compareDoubles(appliedAmount, payment.getPaidAmount()) < 0) {

				double openAmount = webPortalPaymentSessLine.getArTransation().getAmountOpenDifference();
				
				// check for invoices where paid amount is less than invoice amount 
				double diffAmount = ABSNumberUtils.round((payment.getPaidAmount() - appliedAmount), customer.getCurrency().getInvoiceAmountDecimals());
				if (ABSNumberUtils.compareDoubles(openAmount, diffAmount) > 0) {
					openAmount = diffAmount;
				}
				
				// Lines whose open difference is zero or negative receive nothing and do not count
				// toward the applied total.
				if (openAmount > 0) {
					// The credit side is the payment's own AR transaction and the debit side is
					// the invoice's, dated with the payment date.
					createCashApplication(new ARTransaction(arTransactionId), 
									      webPortalPaymentSessLine.getArTransation(),
									      openAmount,
									      payment.getDatePaid());
										
					// update amount open difference of AR transaction
					pdARTransaction.updateARTransactionTotalAmount(webPortalPaymentSessLine.getArTransation().getID(), openAmount);
					// update amount open difference
					webPortalPaymentSessLine.getArTransation().setAmountOpenDifference(ABSNumberUtils.round(
							   webPortalPaymentSessLine.getArTransation().getAmountOpenDifference() - openAmount, customer.getCurrency().getInvoiceAmountDecimals()));
					
					// The open flag is re-read from the stored row after the total update instead
					// of being worked out locally; only "Y" counts as open, so null or any other
					// value marks the line closed.
					String artIsOpen = (String) getObjectByCode("ARTRANSACTION", "ISOPEN_YN", 1, new String[] { "ARTRANSACTION_ID" },
													  new Object[] { webPortalPaymentSessLine.getArTransation().getID() });
					webPortalPaymentSessLine.getArTransation().setIsOpen_YN("Y".equals(artIsOpen) ? true : false);
					
					// update paid amount of the invoice
					pdInvoiceHeader.updateByAddingToColumn("INVOICEHEADER", "INVOICEHEADER_ID", webPortalPaymentSessLine.getArTransation().getInvoiceHeader().getID(), "PAIDAMOUNT", openAmount);
					
					appliedAmount += openAmount;
				}	
			}
		}
		
		return appliedAmount;
	}

	
	/**
	 * Inserts the transaction, then writes its own new ID into RETRYTRACE, which needs the ID that
	 * only the insert supplies.
	 */
	protected void createCreditCardTransaction(PaymentDto payment, Customer customer, long arTransactionId, long webUserId, long invoiceHeaderId) throws ServerArchipelException {

		CreditCardTransaction creditCardTransaction = buildCreditCardTransaction(payment, customer, arTransactionId, webUserId, invoiceHeaderId);
		
		long creditCardTransactionId = pdCreditCardTransaction.create(creditCardTransaction);
		// update retrytrace
		creditCardTransaction.setRetryTrace(creditCardTransactionId);
		pdCreditCardTransaction.updateColumn("CREDITCARDTRANSACTION",
				"RETRYTRACE", creditCardTransactionId, creditCardTransactionId);
	}
	
	protected CreditCardTransaction buildCreditCardTransaction(PaymentDto payment, Customer customer, long arTransactionId, 
			                                                   long webUserId, long invoiceHeaderId) {
		CreditCardTransaction creditCardTransaction = new CreditCardTransaction();
		creditCardTransaction.setBusinessUnit(customer.getDefaultInvoiceBU());
		creditCardTransaction.setCreationDate(Date.valueOf(LocalDate.now()));
		creditCardTransaction.setOrigin(7);
		// An invoice header is linked only for a positive ID; zero or a negative value stores
		// none.
		if(invoiceHeaderId > 0) {
			creditCardTransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
		} else {
			creditCardTransaction.setInvoiceHeader(null);
		}
		creditCardTransaction.setArtransaction(new ARTransaction(arTransactionId));
		// The profile number is copied only when billing info exists, otherwise it stays unset.
		if(customer.getCustomerBillingInfo() != null) {
			creditCardTransaction.setProfileNumber(customer.getCustomerBillingInfo().getProfileNumber());
		}
		creditCardTransaction.setMerchantID(payment.getMerchantId());
		creditCardTransaction.setStatus(2);
		creditCardTransaction.setTxRefNum(payment.getRefNum());
		creditCardTransaction.setWebUser(new WEBUser(webUserId));
		
		return creditCardTransaction;
	}
	
	/**
	 * The new total is the batch amount held in number2 plus the paid amount, e.g. 250.00 + 75.50
	 * = 325.50. Nothing is re-read here, so remitBatchIdAndAmount must hold the current total.
	 */
	protected void updateRemitBatchAmount(PaymentDto payment, DTODouble remitBatchIdAndAmount) throws ServerArchipelException {

		double totalAmount = remitBatchIdAndAmount.getNumber2() + payment.getPaidAmount();
		pdRemitBatch.updateRBTotalAmount(remitBatchIdAndAmount.getID(), totalAmount);
	}
	
	/**
	 * Returns a DTODouble whose ID is the batch ID and whose number2 is the batch's current total.
	 * The existing web-payment batch for the customer's default invoice BU and payment type is
	 * used, or a new one is created when none is found.
	 */
	protected DTODouble getRemitBatch(int paymentType, Customer customer) throws ServerArchipelException {

		DTODouble remitBatchIdAndAmount = null;
		remitBatchIdAndAmount = pdRemitBatch.getRemitBatchForWebPayment(customer.getDefaultInvoiceBU().getID(), paymentType);
		if(remitBatchIdAndAmount == null) {
			// The code is written onto the customer's own BU object before createRemitBatch
			// attaches that object to the new batch, so the caller's customer is changed as well.
			String buCode = (String) HelperService.getObjectByCode("BUSINESSUNIT", "CODE", 1, new String[] { "BUSINESSUNIT_ID" },
									   new Object[] { customer.getDefaultInvoiceBU().getID() });
			customer.getDefaultInvoiceBU().setCode(buCode);
			remitBatchIdAndAmount = createRemitBatch(customer, paymentType);
		}
		return remitBatchIdAndAmount;
	}

	private DTODouble createRemitBatch(Customer customer, int paymentType) throws ServerArchipelException {

		RemitBatch remitBatch = new RemitBatch();
		remitBatch.setBusinessUnit(customer.getDefaultInvoiceBU());
		remitBatch.setBatchDate(Date.valueOf(LocalDate.now()));
		// in progress status
		long remitBatchStatusInProgress = appServerCache.getStatusID("RB", "1", getCurrentLocale());
		remitBatch.setStatus(new Status(remitBatchStatusInProgress));
		remitBatch.setPaymentType(paymentType);
		remitBatch.setTotalAmount(0);
		// insert
		long remitBatchId = pdRemitBatch.create(remitBatch);

		// A total of zero matches the inserted batch, so updateRemitBatchAmount adds the first
		// payment to zero.
		DTODouble remitBatchIdAndAmount = new DTODouble(remitBatchId);
		remitBatchIdAndAmount.setNumber2(0);
		
		return remitBatchIdAndAmount;
	}
	
	protected DTOCardPaymentInfo getPaymentInfo(DTOCardPaymentRequest dtoCardPaymentRequest) throws ServerArchipelException {

		DTOCardPaymentInfo paymentInfo = new DTOCardPaymentInfo();
		List<ARTransaction> arTransactionList = dtoCardPaymentRequest.getArTransactions();
		// Sums the unrounded open balances, e.g. (100 - 40) + (50 - 0) = 110.
		double totalAmount = arTransactionList.stream().mapToDouble(art -> (art.getAmount() - art.getTotalAppliedAmount())).sum();
		paymentInfo.setTotalAmount(totalAmount);
		paymentInfo.setOpenCredits(pdARTransaction.getOpenCreditAmount(dtoCardPaymentRequest.getCustomerID()));
		return paymentInfo;
	}
	
	/**
	 * Uses the session's open-credit amount as a budget and the customer's open credit AR
	 * transactions in the order returned. For each still-open line, provided the budget is not yet
	 * reached, it takes the first open credit and applies the smaller of the line's open
	 * difference and the credit's remainder. Example: line open 80, credits 50 and 100: 50 closes
	 * the first credit and leaves 30 open, then 30 comes from the second credit, which stays open,
	 * and 80 is returned. The budget is checked only before each line, not inside the inner loop.
	 * An empty list fails at get(0).
	 */
	public double applyOpenCreditsWithPaymentTransactions(List<WebPortalPaymentSessLine> webPortalPaymentSessLineList, Customer customer) throws ServerArchipelException {
		
		double totalAppliedAmount = 0;
		
		// amount that will be paid by using the open credits
		double openCreditAmount = webPortalPaymentSessLineList.get(0).getWebPortalPaymentSession().getOpenCreditAmount();
		// An exact zero returns 0 without loading any credits.
		if (openCreditAmount == 0) {
			return totalAppliedAmount;
		}
		
		// open credits list
		List<ARTransaction> openCreditTransactionList = pdARTransaction.getOpenCreditARTransactionList(customer.getID());
		// apply all open credits to invoices
		for (WebPortalPaymentSessLine webPortalPaymentSessLine : webPortalPaymentSessLineList) {
			
			ARTransaction wpslArtransaction = webPortalPaymentSessLine.getArTransation();
			if (!wpslArtransaction.isIsOpen_YN() || ABSNumberUtils.compareDoubles(totalAppliedAmount, openCreditAmount) >= 0) {
				continue;
			}
			
			do {
				// get first open credit 
				Optional<ARTransaction> firstOpenCreditTransaction = openCreditTransactionList.stream().filter(ARTransaction::isIsOpen_YN).findFirst();
				if(!firstOpenCreditTransaction.isPresent()) {
					// exit from open credit loop
					return totalAppliedAmount;
				}
				ARTransaction creditTrans = firstOpenCreditTransaction.get();
				
				//get minimum between balance and open amount
				double appliedAmount = Math.min(wpslArtransaction.getAmountOpenDifference(), ABSNumberUtils.round((creditTrans.getAmount() - creditTrans.getTotalAppliedAmount()), customer.getCurrency().getInvoiceAmountDecimals()));
				
				//new cashapplication
				createCashApplication(creditTrans, wpslArtransaction, appliedAmount, null);
				
				// update amount open difference of AR transaction
				pdARTransaction.updateARTransactionTotalAmount(wpslArtransaction.getID(), appliedAmount);
				// update amount open difference
				wpslArtransaction.setAmountOpenDifference(ABSNumberUtils.round(
						wpslArtransaction.getAmountOpenDifference() - appliedAmount, customer.getCurrency().getInvoiceAmountDecimals()));
				
				String artIsOpen = (String) getObjectByCode("ARTRANSACTION", "ISOPEN_YN", 1, new String[] { "ARTRANSACTION_ID" },
													  new Object[] { wpslArtransaction.getID() });
				wpslArtransaction.setIsOpen_YN("Y".equals(artIsOpen) ? true : false);
				
				// update paid amount of the invoice
				pdInvoiceHeader.updateByAddingToColumn("INVOICEHEADER", "INVOICEHEADER_ID", 
						wpslArtransaction.getInvoiceHeader().getID(), "PAIDAMOUNT", appliedAmount);
				
				// update amount open difference of AR transaction
				pdARTransaction.updateARTransactionTotalAmount(creditTrans.getID(), appliedAmount);
				// update amount open difference
				creditTrans.setTotalAppliedAmount(creditTrans.getTotalAppliedAmount() + appliedAmount);
				
				artIsOpen = (String) getObjectByCode("ARTRANSACTION", "ISOPEN_YN", 1, new String[] { "ARTRANSACTION_ID" },
										  new Object[] { creditTrans.getID() });
				creditTrans.setIsOpen_YN("Y".equals(artIsOpen) ? true : false);
				
				
				totalAppliedAmount += appliedAmount;
				
				// Leaves the inner loop when the credit still has money, which means the line was
				// covered, or when the line closed. Otherwise the credit is spent and the line is
				// still open, so the loop moves on to the next credit.
				if (creditTrans.isIsOpen_YN() || !wpslArtransaction.isIsOpen_YN()) {
					break;
				}
				
			} while (true);
				
		}
		return totalAppliedAmount;
	}

	/**
	 * Writes one cash application linking credit to debit with fixed apply user 0 and origin 6.
	 * The apply date is set only when one is given.
	 */
	protected void createCashApplication(ARTransaction creditTrans, ARTransaction wpslArtransaction, double appliedAmount, Date applyDate) throws ServerArchipelException {
		CashApplication cashApplication = new CashApplication(-1);
		cashApplication.setCreditARTransaction(creditTrans);
		cashApplication.setDebitARTransaction(wpslArtransaction);
		cashApplication.setApplySystemUserID(0);
		cashApplication.setAmount(appliedAmount);
		cashApplication.setOrigin((byte) 6);
		if (applyDate != null) {
			cashApplication.setApplyDate(applyDate);
		}
		pdCashApplication.createInfo(cashApplication);
	}
	
	/**
	 * Builds, without saving, a credit ("C") AR transaction for the customer's default invoice BU
	 * and currency, tied to the given remit batch. It starts closed, with original transaction -1
	 * and origin 13.
	 */
	protected ARTransaction buildARTransaction(long artTypeID, long remitBatchId, Customer customer) {

		ARTransaction arTransaction;
		arTransaction = new ARTransaction();
		arTransaction.setARTransactionType(new ARTransactionType(artTypeID));
		arTransaction.setDebitCredit("C");
		arTransaction.setBusinessUnit(customer.getDefaultInvoiceBU());
		arTransaction.setBillToCustomerLinK(new CustomerLink (customer.getID()));
		arTransaction.setCurrency(customer.getCurrency());
		arTransaction.setRemitBatch(new RemitBatch(remitBatchId));
		arTransaction.setOriginalArtransaction(-1L);
		arTransaction.setOrigin(13);
		arTransaction.setIsOpen_YN(false);
		return arTransaction;
	}
	
	/**
	 * Returns silently when there is no email address, and sends nothing unless the current plant
	 * has a setting for document type 36 with a positive ID. ServerArchipelException and
	 * SendEmailException are only logged, so a mail failure never reaches the payment caller. The
	 * currency symbol comes from the first session line, so the list must not be empty.
	 */
	protected void sendMail(DTOPaymentInfo payment, long refNumber, PaymentDto paymentDto,
			boolean isTransApproved, List<WebPortalPaymentSessLine> webPortalPaymentSessLines, ABSResourceBundle res) {

		if (payment.getEmailAddress() == null || payment.getEmailAddress().isEmpty()) {
			return;
		}
		try {

			ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
			EmailSetting emailSetting = absEmailUtil.getEmailSettingsForPlantAndDocType(getCurrentPlant().getID(), 36);
			if (emailSetting != null && emailSetting.getID() > 0) {
				
				String bodyMessage = "";
				String currencySymbol = getCurrencySymbol(webPortalPaymentSessLines.get(0).getArTransation().getCurrency().getCode());
				if (isTransApproved) {
					bodyMessage = buildEmailBodyForApprovedTransaction(payment, emailSetting, paymentDto, webPortalPaymentSessLines, currencySymbol, res);
				} else {
					bodyMessage = buildEmailBodyForDeclinedTransaction(payment, refNumber, emailSetting, currencySymbol, res);
				}

				DTOEmail dtoEmail = new DTOEmail();
				// dtoEmail starts empty and is read right after this call, so the call is what
				// supplies the SMTP server, port, credentials and STARTTLS flag.
				absEmailUtil.validateEmailSystemSettings(ServerSessionMgr.getCurrentSession(), dtoEmail);
				MailSender mailSender = dtoEmail.getMailSender();
				mailSender.setSmtpServer(dtoEmail.getSmtpServerName());
				mailSender.setMailPort(dtoEmail.getMailPort());
				mailSender.setUserName(dtoEmail.getMailUserName());
				mailSender.setPassword(dtoEmail.getMailUserPass());
				mailSender.setUseSTARTTLS(dtoEmail.isEmailViaSecureSMTPs());
				// The mail goes only to the parsed payer addresses; the two other recipient
				// arguments are null.
				mailSender.sendEmail(absEmailUtil.getEmailAddresses(payment.getEmailAddress()), null, null, emailSetting.getFromAccount(), emailSetting.getSubject(), bodyMessage);
			}
		} catch (ServerArchipelException | SendEmailException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}
	
	private static String buildEmailBodyForDeclinedTransaction(DTOPaymentInfo payment, long transRefNumber, EmailSetting emailSetting, String currencySymbol, ABSResourceBundle res) {
	
		StringBuilder emailBody = new StringBuilder();
		emailBody.append(emailSetting.getBody() + NEW_LINE);
		emailBody.append(res.getString("msgDeclinedTransaction") + NEW_LINE + NEW_LINE);
		emailBody.append(res.getString("TransactionID") + SPACE + transRefNumber + NEW_LINE);
		// The total is rounded to the invoice decimals and formatted with "#.00", which always
		// shows two decimals but may drop the leading zero: 12.5 gives "12.50" and 0.5 gives
		// ".50".
		emailBody.append(res.getString("TotalDeclinedAmount") + SPACE + currencySymbol + new DecimalFormat("#.00").format(ABSNumberUtils.round(payment.getTotalPaidAmount(), payment.getInvoiceAmountDecimals())) + NEW_LINE + NEW_LINE);
		emailBody.append(payment.getMessage() != null ? payment.getMessage() : "");
		return emailBody.toString();
	}
	
	private String buildEmailBodyForApprovedTransaction(DTOPaymentInfo payment, EmailSetting emailSetting, PaymentDto paymentDto,
			List<WebPortalPaymentSessLine> webPortalPaymentSessLines, String currencySymbol, ABSResourceBundle res) {

		StringBuilder emailBody = new StringBuilder();
		WebPortalPaymentSessLine webPortalPaymentSessLine = webPortalPaymentSessLines.get(0);
		
		emailBody.append(emailSetting.getBody() + NEW_LINE + NEW_LINE);
		emailBody.append(res.getString("msgTransactionApproved") + NEW_LINE + NEW_LINE);
		emailBody.append(res.getString("TransactionID") + SPACE + paymentDto.getTransRefNumber() + NEW_LINE);
		emailBody.append(res.getString("BilledAmount") + SPACE + currencySymbol + ABSDateUtils.formatDoubleValue(payment.getAmount(), 6, payment.getInvoiceAmountDecimals()) + NEW_LINE);
		emailBody.append(res.getString("ConvenienceFee") + SPACE + currencySymbol + ABSDateUtils.formatDoubleValue(payment.getSurcharge(), 6, payment.getInvoiceAmountDecimals()) + NEW_LINE);
		emailBody.append(res.getString("TotalAuthorizedAmount") + SPACE + currencySymbol + ABSDateUtils.formatDoubleValue(payment.getTotalPaidAmount(), 6, payment.getInvoiceAmountDecimals()) + NEW_LINE);
		emailBody.append(res.getString("AccountNumber") + SPACE + paymentDto.getLast4() + NEW_LINE);

		// The transaction date is the start timestamp of the first line's session, formatted
		// MM-dd-yyyy in the current locale.
		String transactionDateFormatted = ABSStringUtils.getABSDateFormatted(getCurrentLocale(), "MM-dd-yyyy", ABSDateUtils.fromTimestampToDate(webPortalPaymentSessLine.getWebPortalPaymentSession().getStartTimestamp()));
		emailBody.append(res.getString("TransactionDate") + SPACE + transactionDateFormatted + NEW_LINE + NEW_LINE);
		emailBody.append(payment.getMessage() != null ? payment.getMessage() : "");
		
		return emailBody.toString();
	}
	
	private static String getCurrencySymbol(String currencyCode) {
		// Only "USD" maps to "$"; any other code gets no symbol, so amounts print bare.
		if ("USD".equals(currencyCode)) {
			return "$";
		}
		return "";
	}

}
