/*
 * Talks to the card processor's web service for three kinds of card work: checking and tokenizing
 * a newly keyed card, checking a stored token, and charging invoices with a stored token, either
 * one invoice at a time or several invoices in one request. Each action builds a RequestMessage
 * from customer data, settings and invoice data, sends it through callFreewayService, and writes
 * the reply back onto the credit card transaction (CCT) rows, the customer card and the web
 * service log. The GROUPELECTRONICPAYMENTS setting in processCreditCardTransactions chooses
 * between settling per CCT ID (settleTransactions) and settling per group
 * (processGroupedTransactions). Before any charge, each CCT is locked with NOWAIT and its stored
 * status is read again. An accepted payment is then posted as an AR transaction unless a closed
 * one already exists.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCustomerCreditCard;
import obvatia.dal.customer.PDResponseCodeTranslation;
import obvatia.dal.customer.PDWebServiceLog;
import obvatia.dto.ws.freedompay.BillToCustomerDTO;
import obvatia.dto.ws.freedompay.LoggingDataDTO;
import obvatia.dto.ws.freedompay.ResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebAccessibilityException;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.ws.freedompay.dto.FreedomPayCCTransactionsInfo;
import obvatia.ws.freedompay.wsclient.FreedomPayWSClient;
import obvatia.ws.util.SOAPLoggingHandler;

import com.freedompay.types.ArrayOfItem;
import com.freedompay.types.BillTo;
import com.freedompay.types.CCAuthService;
import com.freedompay.types.CCCaptureService;
import com.freedompay.types.Card;
import com.freedompay.types.ClientMetadata;
import com.freedompay.types.Pos;
import com.freedompay.types.PurchaseTotals;
import com.freedompay.types.ReplyMessage;
import com.freedompay.types.RequestMessage;
import com.freedompay.types.ShipFrom;
import com.freedompay.types.ShipTo;
import com.freedompay.types.TokenCreateService;
import com.freedompay.types.TokenInformation;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ProcessCreditCardTransactionFreedomPay extends ProcessCreditCardTransactionElectronicPayment {

  /**
   * The reply's decision is compared with this exact text. Any other decision, null included,
   * sends the flow to the error branch.
   */
  private static final String DECISION_ACCEPT = "ACCEPT";
  /**
   * buildProcStatusMessage treats this reason code as no problem. Any other code, null included,
   * adds a part to the error message.
   */
  private static final int REASON_CODE_OK = 100;
  /**
   * Separates the parts of the error message for the new-card and test-card actions. Payment
   * actions use SPACE instead, which gives a single-line message.
   */
  private static final String NEW_LINE = "\n";
  private static final String SPACE = " ";

  private PDResponseCodeTranslation pdResponseCodeTranslation;

  private PDWebServiceLog pdWebServiceLog;

  private PDCustomerCreditCard pdCustomerCreditCard;

  private PDInvoiceLine pdInvoiceLine;

  private PDCountry pdCountry;

  private PDAddress pdAddress;

  private ServerVersionCheckMgr serverVersionCheckMgr;

  /**
   * These titles go into LoggingDataDTO as the function, so the log entries of the three call
   * kinds can be told apart.
   */
  private enum WebServiceLogFunction {
    NEW_CARD("Freedom Pay New Card"),
    TEST_CARD("Freedom Pay Test Card"),
    PAYMENT("Freedom Pay Payment");

    private String title;

    WebServiceLogFunction(String title) {
      this.title = title;
    }

    public String getTitle() {
      return title;
    }
  }

  /**
   * This method is used to process a new card.
   *
   * @param billToCustomerDTO
   * @param customerCreditCard
   * @return
   * @throws ServerArchipelException
   */
  public ResponseDTO processNewCard(BillToCustomerDTO billToCustomerDTO, CustomerCreditCard customerCreditCard) throws ServerArchipelException {
    // Stays null if an exception is caught below, so callers get null whenever
    // ExceptionHandlerServer.handle returns instead of throwing.
    ResponseDTO responseDTO = null;
    ABSResourceBundle resCreditCardPayment = ABSResourceBundle.getBundle("CreditCardPayment_Res");
    try {
      // 1. create the CCT
      CreditCardTransaction creditCardTransaction = createCreditCardTransaction(billToCustomerDTO);

      // The CCT is created first because its ID becomes both the invoice number in the request and
      // the transaction ID in the log data. The row therefore exists before the processor is
      // called, even if the call then fails.
      RequestMessage requestMessage = buildRequestMessageForAuthorizationTransaction(billToCustomerDTO, customerCreditCard, creditCardTransaction.getID(),
          customerCreditCard.getCardType().getTitle());
      LoggingDataDTO loggingDataDTO = buildLoggingDataDTO(billToCustomerDTO.getCustomerNumber(), creditCardTransaction.getID(),
          WebServiceLogFunction.NEW_CARD.getTitle());
      // The call is routed through runThroughProxy(this) rather than made as a plain self-call.
      // callFreewayService itself is annotated REQUIRES_NEW with doCommit.
      ReplyMessage replyMessage = runThroughProxy(this).callFreewayService(requestMessage, loggingDataDTO);

      String procStatusMessage = null;
      if (DECISION_ACCEPT.equals(replyMessage.getDecision())) {
        // 2. when a success CCT - update the CCT
        updateCreditCardTransactionWhenSuccess(creditCardTransaction, replyMessage, customerCreditCard.getCardType().getCode());
        // 3. read the new token information into the card
        TokenInformation tokenInformation = replyMessage.getTokenInformation();
        // Token data from the reply replaces whatever the card held. The card is only changed in
        // memory here and is handed back inside the ResponseDTO.
        customerCreditCard.setToken(tokenInformation.getToken());
        // Expiry month and year arrive as text. Integer.parseInt throws NumberFormatException on a
        // non-numeric value, and that exception lands in the catch below.
        customerCreditCard.setCardExpiryMonth(Integer.parseInt(tokenInformation.getCardExpirationMonth()));
        customerCreditCard.setCardExpiryYear(Integer.parseInt(tokenInformation.getCardExpirationYear()));
        // Here the token creation date comes from the token-create reply, whereas
        // readNewTokenInformation takes it from the auth reply. Both parse with the
        // seven-digit-fraction pattern that ends in an offset.
        customerCreditCard.setTokenCreateDate(parseDate(replyMessage.getTokenCreateReply().getRequestDateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX"));
        customerCreditCard.setTokenExpiryDate(parseDate(tokenInformation.getTokenExpiration(), "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX"));
        customerCreditCard.setMaskedCardNumber(tokenInformation.getAccountNumberMasked());
      } else {
        // 4. when an error CCT - update the CCT
        procStatusMessage = updateCreditCardTransactionWhenError(creditCardTransaction, replyMessage, NEW_LINE, null, resCreditCardPayment);
      }

      // Runs on both branches. On acceptance procStatusMessage is null, which clears the message
      // of the matching log entry.
      updateWebServiceLog(creditCardTransaction.getID(), replyMessage.getDecision(), procStatusMessage, null);

      // Callers read a null message in the response as acceptance and a non-empty one as
      // rejection.
      responseDTO = new ResponseDTO(customerCreditCard, procStatusMessage);
    } catch (Exception e) {
      // Any failure, including date or number parse errors on the reply, goes to the shared
      // handler, and the method then returns null.
      ExceptionHandlerServer.handle(e);
    }
    return responseDTO;
  }

  /**
   * This method is used to process a test card.
   *
   * @param billToCustomerDTO
   * @param customerCreditCard
   * @return
   * @throws ServerArchipelException
   */
  public ResponseDTO processTestCard(BillToCustomerDTO billToCustomerDTO, CustomerCreditCard customerCreditCard) throws ServerArchipelException {
    ResponseDTO responseDTO = null;
    ABSResourceBundle resCreditCardPayment = ABSResourceBundle.getBundle("CreditCardPayment_Res");
    try {
      // 1. create the CCT
      CreditCardTransaction creditCardTransaction = createCreditCardTransaction(billToCustomerDTO);

      // Unlike processNewCard, this request sends the stored token as the card instead of keyed
      // track data, and it asks for no new token.
      RequestMessage requestMessage = buildRequestMessageForTestCardTransaction(billToCustomerDTO, customerCreditCard, creditCardTransaction.getID(),
          customerCreditCard.getCardType().getTitle());
      LoggingDataDTO loggingDataDTO = buildLoggingDataDTO(billToCustomerDTO.getCustomerNumber(), creditCardTransaction.getID(),
          WebServiceLogFunction.TEST_CARD.getTitle());
      ReplyMessage replyMessage = runThroughProxy(this).callFreewayService(requestMessage, loggingDataDTO);

      String procStatusMessage = null;
      if (DECISION_ACCEPT.equals(replyMessage.getDecision())) {
        // 2. when a success CCT - update the CCT
        updateCreditCardTransactionWhenSuccess(creditCardTransaction, replyMessage, customerCreditCard.getCardType().getCode());
        // 3. if a new token has been issued - read the new token information into the card
        TokenInformation tokenInformation = replyMessage.getTokenInformation();
        // The token and its dates are replaced only when the processor flags a new token with "Y".
        // Any other value keeps the stored token.
        if (tokenInformation.getNewToken() != null && "Y".equals(tokenInformation.getNewToken())) {
          readNewTokenInformation(customerCreditCard, replyMessage, tokenInformation);
        }
        // Expiry and masked number are refreshed on every accepted reply, even when no new token
        // was issued.
        customerCreditCard.setCardExpiryMonth(Integer.parseInt(tokenInformation.getCardExpirationMonth()));
        customerCreditCard.setCardExpiryYear(Integer.parseInt(tokenInformation.getCardExpirationYear()));
        customerCreditCard.setMaskedCardNumber(tokenInformation.getAccountNumberMasked());
      } else {
        // 4. when an error CCT - update the CCT
        procStatusMessage = updateCreditCardTransactionWhenError(creditCardTransaction, replyMessage, NEW_LINE, null, resCreditCardPayment);
      }

      // The decision becomes the log entry's code. The message is null on acceptance and the error
      // text otherwise.
      updateWebServiceLog(creditCardTransaction.getID(), replyMessage.getDecision(), procStatusMessage, null);

      responseDTO = new ResponseDTO(customerCreditCard, procStatusMessage);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    return responseDTO;
  }

  /**
   * Process a one transaction (CCT) payment (process the payment).
   *
   * @param creditCardTransaction
   * @param customerCreditCard
   * @param amountToPay
   * @param resCreditCardPayment
   * @return
   * @throws ServerArchipelException
   */
  public ResponseDTO processPaymentWithCard(CreditCardTransaction creditCardTransaction, CustomerCreditCard customerCreditCard,
      Map<Amount, Double> amountToPay, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {

    // Stays null when an exception is caught; processCreditCardTransactionForPayment logs
    // msgTransFailedCheck for that case.
    ResponseDTO responseDTO = null;
    try {
      // The masked card number goes into the request builder, where buildCCAuthService checks it
      // against the customer's earlier issued transactions.
      RequestMessage requestMessage = buildRequestMessageForPaymentTransaction(creditCardTransaction, customerCreditCard.getToken(),
          customerCreditCard.getCardType().getTitle(), customerCreditCard.getMaskedCardNumber(), amountToPay);
      // The log data is keyed on the CCT's customer number and the CCT ID.
      LoggingDataDTO loggingDataDTO = buildLoggingDataDTO(creditCardTransaction.getCustomer().getNumber(), creditCardTransaction.getID(),
          WebServiceLogFunction.PAYMENT.getTitle());
      ReplyMessage replyMessage = runThroughProxy(this).callFreewayService(requestMessage, loggingDataDTO);
      // These defaults are what a rejected payment returns: an empty masked number and an amount
      // of zero.
      String accountNumberMasked = "";
      String procStatusMessage = null;
      double amount = 0.0d;
      if (DECISION_ACCEPT.equals(replyMessage.getDecision())) {
        TokenInformation tokenInformation = replyMessage.getTokenInformation();
        // Builds the response text from masked number, month and year; for example masked number
        // M, month 7 and year Y give "M 7 / Y". It is set before the success update so the update
        // receives it on the same object.
        creditCardTransaction.setRespCodeMessage(tokenInformation.getAccountNumberMasked() + " " + tokenInformation.getCardExpirationMonth() + " / " +
            tokenInformation.getCardExpirationYear());
        updateCreditCardTransactionWhenSuccess(creditCardTransaction, replyMessage, customerCreditCard.getCardType().getCode());

        // if a new token has been issued - read and store the new token information
        if (tokenInformation.getNewToken() != null && "Y".equals(tokenInformation.getNewToken())) {
          // Unlike processTestCard, the new token is stored at once with
          // pdCustomerCreditCard.store, because no later step saves the card on this path.
          readNewTokenInformation(customerCreditCard, replyMessage, tokenInformation);
          pdCustomerCreditCard.store(customerCreditCard);
        }
        accountNumberMasked = tokenInformation.getAccountNumberMasked();
        // The charged amount is read back from the auth reply text, not taken from the request.
        // Double.valueOf throws on a null or non-numeric value.
        amount = Double.valueOf(replyMessage.getCcAuthReply().getAmount());
      } else {
        // SPACE keeps the rejection message on one line, and
        // processCreditCardTransactionForPayment appends it to msgPaymentRejected.
        procStatusMessage = updateCreditCardTransactionWhenError(creditCardTransaction, replyMessage, SPACE, null, resCreditCardPayment);
      }

      updateWebServiceLog(creditCardTransaction.getID(), replyMessage.getDecision(), procStatusMessage, null);

      // The response carries the card (possibly with a new token), the error message or null, the
      // masked number and the charged amount.
      responseDTO = new ResponseDTO(customerCreditCard, procStatusMessage);
      responseDTO.setAccountNumberMasked(accountNumberMasked);
      responseDTO.setAmount(amount);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    return responseDTO;
  }

  /**
   * Process a group transaction (CCT) payment (process the payment) with grouping of the CCTs.
   *
   * @param headerCCT
   * @param creditCardTransactions
   * @param customerCreditCard
   * @param resCreditCardPayment
   * @return
   * @throws ServerArchipelException
   */
  public ResponseDTO processGroupedPaymentWithCard(CreditCardTransaction headerCCT, List<CreditCardTransaction> creditCardTransactions,
      CustomerCreditCard customerCreditCard, FreedomPayCCTransactionsInfo groupedCCTsInfo, ABSResourceBundle resCreditCardPayment)
      throws ServerArchipelException {

    ResponseDTO responseDTO = null;
    try {
      // One request carries the whole group, built around headerCCT with the invoices of every CCT
      // in the list.
      RequestMessage requestMessage = buildRequestMessageForGroupedPaymentTransaction(headerCCT, creditCardTransactions, customerCreditCard.getToken(),
          customerCreditCard.getCardType().getTitle(), customerCreditCard.getMaskedCardNumber(), groupedCCTsInfo);
      // The log entry is keyed on the header CCT only, so the later log update also finds only
      // that entry.
      LoggingDataDTO loggingDataDTO = buildLoggingDataDTO(headerCCT.getCustomer().getNumber(), headerCCT.getID(), WebServiceLogFunction.PAYMENT.getTitle());
      ReplyMessage replyMessage = runThroughProxy(this).callFreewayService(requestMessage, loggingDataDTO);
      String accountNumberMasked = "";
      String procStatusMessage = null;
      double amount = 0.0d;
      if (DECISION_ACCEPT.equals(replyMessage.getDecision())) {
        TokenInformation tokenInformation = replyMessage.getTokenInformation();
        // Every CCT of the group is marked successful with the same reply and the same response
        // text.
        for (CreditCardTransaction cct : creditCardTransactions) {
          cct.setRespCodeMessage(tokenInformation.getAccountNumberMasked() + " " + tokenInformation.getCardExpirationMonth() + " / " +
              tokenInformation.getCardExpirationYear());
          // Each CCT gets its own update call, so each row receives the approval, status and
          // reference from the single reply.
          updateCreditCardTransactionWhenSuccess(cct, replyMessage, customerCreditCard.getCardType().getCode());
        }
        // if a new token has been issued - read and store the new token information
        if (tokenInformation.getNewToken() != null && "Y".equals(tokenInformation.getNewToken())) {
          readNewTokenInformation(customerCreditCard, replyMessage, tokenInformation);
          pdCustomerCreditCard.store(customerCreditCard);
        }
        accountNumberMasked = tokenInformation.getAccountNumberMasked();
        amount = Double.valueOf(replyMessage.getCcAuthReply().getAmount());
      } else {
        // On rejection, the header ID and the whole list go into one status update, so every CCT
        // of the group gets the error status.
        procStatusMessage = updateCreditCardTransactionWhenError(headerCCT, replyMessage, SPACE, creditCardTransactions, resCreditCardPayment);
      }

      // Only the header CCT's web service log entry is updated, matching the log data built above.
      updateWebServiceLog(headerCCT.getID(), replyMessage.getDecision(), procStatusMessage, null);

      // Amount and masked number come from the single grouped reply and cover the whole group.
      responseDTO = new ResponseDTO(customerCreditCard, procStatusMessage);
      responseDTO.setAccountNumberMasked(accountNumberMasked);
      responseDTO.setAmount(amount);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    return responseDTO;
  }

  /**
   * Copies the new token, its expiry and its creation date onto the card. The creation date is
   * read from ccAuthReply, so this needs a reply that carries an auth reply.
   */
  private void readNewTokenInformation(CustomerCreditCard customerCreditCard, ReplyMessage replyMessage, TokenInformation tokenInformation) {
    customerCreditCard.setToken(tokenInformation.getToken());
    customerCreditCard.setTokenExpiryDate(parseDate(tokenInformation.getTokenExpiration(), "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX"));
    customerCreditCard.setTokenCreateDate(parseDate(replyMessage.getCcAuthReply().getRequestDateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX"));
  }

  /**
   * Creates a new credit card transaction
   *
   * @param billToCustomerDTO
   * @return
   * @throws ServerArchipelException
   */
  private CreditCardTransaction createCreditCardTransaction(BillToCustomerDTO billToCustomerDTO) throws ServerArchipelException {
    // Builds and inserts the CCT row for a card setup action, before any processor call. Origin 9
    // and status 0 are fixed for these rows; the business unit is the customer's default one and
    // the bill-to link is the customer ID.
    CreditCardTransaction creditCardTransaction = new CreditCardTransaction();
    creditCardTransaction.setBusinessUnit(new BusinessUnit(billToCustomerDTO.getCustomerDefaultBUID()));
    creditCardTransaction.setCreationDate(Date.valueOf(LocalDate.now()));
    creditCardTransaction.setOrigin(9);
    creditCardTransaction.setStatus(0);
    creditCardTransaction.setBillToCustomerLink(new CustomerLink(billToCustomerDTO.getCustomerID()));
    pdCreditCardTransaction.create(creditCardTransaction);
    return creditCardTransaction;
  }

  /**
   * Update a CCT when a successful reply from the card processor (Freedom Pay system).
   *
   * @param creditCardTransaction
   * @param replyMessage
   * @param cardType
   * @throws ServerArchipelException
   */
  public void updateCreditCardTransactionWhenSuccess(CreditCardTransaction creditCardTransaction, ReplyMessage replyMessage, String cardType)
      throws ServerArchipelException {
    // Approval 1 and status 2 are set together. Status 2 is not among the values
    // lockAndCheckShouldProcessCCT lets through (0, or 3 on manual runs).
    creditCardTransaction.setApprovalStatus(1);
    creditCardTransaction.setStatus(2);
    // The reply's request ID is kept as the transaction reference. The authorization code and time
    // come from ccAuthReply, so the reply must carry one.
    creditCardTransaction.setTxRefNum(replyMessage.getRequestID());
    creditCardTransaction.setAuthorizationCode(replyMessage.getCcAuthReply().getAuthorizationCode());
    // parseTimestamp keeps the wall-clock time written in the reply and drops its offset.
    creditCardTransaction.setRespDateTime(parseTimestamp(replyMessage.getCcAuthReply().getAuthorizedDateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX"));
    creditCardTransaction.setCardBrand(cardType);
    // Both fields are cleared, so no error text from an earlier error update stays on an accepted
    // CCT.
    creditCardTransaction.setProfileProcStatus(null);
    creditCardTransaction.setProcStatusMessage(null);
    pdCreditCardTransaction.updateCreditCardTransactionWhenSuccess(creditCardTransaction);
  }

  /**
   * Update a CCT when an error reply from the card processor (Freedom Pay system).
   *
   * @param creditCardTransaction
   * @param replyMessage
   * @param errorMessageSeparator
   * @param creditCardTransactionIDs
   * @return
   * @throws ServerArchipelException
   */
  public String updateCreditCardTransactionWhenError(CreditCardTransaction creditCardTransaction, ReplyMessage replyMessage,
      String errorMessageSeparator, List<CreditCardTransaction> creditCardTransactionIDs, ABSResourceBundle resCreditCardPayment)
      throws ServerArchipelException {
    // The message is built first because the same text is both stored on the CCT and returned to
    // the caller.
    String procStatusMessage = buildProcStatusMessage(replyMessage, errorMessageSeparator, resCreditCardPayment);
    // A missing reason code is stored as null, not as the text "null".
    String reasonCode = replyMessage.getReasonCode() != null ? String.valueOf(replyMessage.getReasonCode()) : null;
    // Passes status values 3 and 2 with the message and code. With a non-null list, the listed
    // CCTs are updated as well as the given ID.
    pdCreditCardTransaction.updateCreditCardTransactionStatuses(creditCardTransaction.getID(), 3, 2,
        procStatusMessage, reasonCode, creditCardTransactionIDs);
    return procStatusMessage;
  }

  /**
   * Update a CCT when a processing error during process payment for transactions appeared.
   *
   * @param creditCardTransactionID
   * @param resCreditCardPayment
   * @throws ServerArchipelException
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public void updateCreditCardTransactionWhenProcessingError(long creditCardTransactionID, List<CreditCardTransaction> creditCardTransactions,
      ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
    // Uses the same status pair as a processor rejection, but with the generic msgProcessingError
    // text and no reason code. The method is annotated REQUIRES_NEW with doCommit, apart from the
    // transaction that failed.
    pdCreditCardTransaction.updateCreditCardTransactionStatuses(creditCardTransactionID, 3, 2,
        resCreditCardPayment.getString("msgProcessingError"), null, creditCardTransactions);
  }

  /**
   * Updates a credit card transaction rejected because of a wrong setup with the given status and message.
   *
   * @param creditCardTransaction
   * @param message
   * @param status
   * @param creditCardTransactions
   * @throws ServerArchipelException
   */
  public void updateCreditCardTransactionWhenWrongSetupRejected(CreditCardTransaction creditCardTransaction, String message, int status,
      List<CreditCardTransaction> creditCardTransactions) throws ServerArchipelException {
    // The caller picks the status: 3 for card problems, 4 for customers not paying by card or with
    // nothing to pay. -1 is passed as the second status value.
    pdCreditCardTransaction.updateCreditCardTransactionStatuses(creditCardTransaction.getID(), status, -1, message, null,
        creditCardTransactions);
  }

  /**
   * Build the error message when an error reply from the card processor.
   *
   * @param replyMessage
   * @param errorMessageSeparator
   * @return
   */
  private String buildProcStatusMessage(ReplyMessage replyMessage, String errorMessageSeparator, ABSResourceBundle resCreditCardPayment) {
    // Worked example: decision REJECT, missing fields a and b, null top-level reason code, no auth
    // or token reply, separator SPACE. The result is "Decision: REJECT Missing Fields: [a, b]
    // Reason Code: " followed by the msgUndefinedReasonCode text.
    StringBuilder sb = new StringBuilder();
    sb.append("Decision: " + replyMessage.getDecision());
    // Field lists are added only when the wrapper is present and its list is not empty. They are
    // printed in the list's toString form.
    if (replyMessage.getInvalidFields() != null && !ABSCollectionsUtils.isEmpty(replyMessage.getInvalidFields().getInvalidField())) {
      sb.append(errorMessageSeparator + "Invalid Fields: " + String.valueOf(replyMessage.getInvalidFields().getInvalidField()));
    }
    if (replyMessage.getMissingFields() != null && !ABSCollectionsUtils.isEmpty(replyMessage.getMissingFields().getMissingField())) {
      sb.append(errorMessageSeparator + "Missing Fields: " + String.valueOf(replyMessage.getMissingFields().getMissingField()));
    }
    // A null reason code also fails this equality check, so it is reported through
    // msgUndefinedReasonCode rather than skipped.
    if (!BigInteger.valueOf(REASON_CODE_OK).equals(replyMessage.getReasonCode())) {
      sb.append(errorMessageSeparator + "Reason Code: " + getMessageBasedOnReasonCode(replyMessage.getReasonCode(), resCreditCardPayment));
    }
    // Auth and token sub-replies are checked only when present. Each adds its own prefixed part
    // when its code is not 100.
    if (replyMessage.getCcAuthReply() != null && !BigInteger.valueOf(REASON_CODE_OK).equals(replyMessage.getCcAuthReply().getReasonCode())) {
      sb.append(errorMessageSeparator + "Auth: " + getMessageBasedOnReasonCode(replyMessage.getCcAuthReply().getReasonCode(), resCreditCardPayment));
    }
    if (replyMessage.getTokenCreateReply() != null && !BigInteger.valueOf(REASON_CODE_OK).equals(replyMessage.getTokenCreateReply().getReasonCode())) {
      sb.append(errorMessageSeparator + "Token: " + getMessageBasedOnReasonCode(replyMessage.getTokenCreateReply().getReasonCode(), resCreditCardPayment));
    }
    return sb.toString();
  }

  /**
   * Calls the card processor (Freedom Pay system) method and returns the reply.
   *
   * @param requestMessage
   * @param loggingDataDTO
   * @return
   * @throws ServerArchipelException
   * @throws MalformedURLException
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public ReplyMessage callFreewayService(RequestMessage requestMessage, LoggingDataDTO loggingDataDTO) throws ServerArchipelException, MalformedURLException {
    try {
      // A new client object is built for every call; no client state is kept between calls.
      FreedomPayWSClient freedomPayWSClient = new FreedomPayWSClient();
      return freedomPayWSClient.callFreewayService(requestMessage, loggingDataDTO);
    } catch (RuntimeException re) {
      // A runtime failure from the client is recorded as a RESPONSE error in the web service log
      // and written to the exception log. It is then rethrown as the checked
      // WebAccessibilityException.
      runThroughProxy(this).addRecordToWebServiceLog("RESPONSE", loggingDataDTO, " Error getting Freeway service result: " + re.getMessage());
      ExceptionHandlerServer.writeExceptionToLog(re, "Error getting Freeway service result.");
      throw new WebAccessibilityException(re.getMessage(), re.getMessage());
    } catch (MalformedURLException me) {
      // A MalformedURLException is recorded as a REQUEST error whose text names the CREDITCARDHOST
      // setting, the endpoint that getURL reads. The original exception is kept as the cause.
      runThroughProxy(this)
          .addRecordToWebServiceLog("REQUEST", loggingDataDTO, " Error getting Freeway service result: System setting CREDITCARDHOST is not set correctly " + me.getMessage());
      ExceptionHandlerServer.addToLog("Error getting Freeway service result: " + me.getMessage());
      throw new WebAccessibilityException(me.getMessage(), me.getMessage(), me);
    }
  }

  /**
   * Logs error log during a Freeway call.
   *
   * @param transactionType
   * @param loggingDataDTO
   * @param error
   * @throws ServerArchipelException
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public void addRecordToWebServiceLog(String transactionType, LoggingDataDTO loggingDataDTO, String error) throws ServerArchipelException {
    // The handler bean first receives this call's logging data, so the entry carries the
    // transaction ID, function, customer number and user.
    SOAPLoggingHandler soapLoggingHandler = Main.getBean(SOAPLoggingHandler.class);
    soapLoggingHandler.setLoggingDataDTO(loggingDataDTO);
    // The endpoint from CREDITCARDHOST is appended right after the error text, for example " Error
    // getting Freeway service result: timeout" followed by the host value.
    String message = error.concat(getURL());
    soapLoggingHandler.writeToWebServiceLog(transactionType, "ERROR", message);
  }

  /**
   * Gets the Freeway Web Service endpoint.
   *
   * @return
   * @throws ServerArchipelException
   */
  private String getURL() throws ServerArchipelException {
    return getStringSettingValue("CREDITCARDHOST");
  }

  /**
   * Builds data required to log Web Service call.
   *
   * @param billToCustomerNumber
   * @param creditCardTransactionID
   * @param function
   * @return
   */
  private LoggingDataDTO buildLoggingDataDTO(long billToCustomerNumber, long creditCardTransactionID, String function) {
    // The username is the current system user's name, read when the DTO is built.
    LoggingDataDTO loggingDataDTO = null;
    loggingDataDTO = new LoggingDataDTO();
    loggingDataDTO.setTransactionID(creditCardTransactionID);
    loggingDataDTO.setFunction(function);
    loggingDataDTO.setBillToCustomerNumber(billToCustomerNumber);
    loggingDataDTO.setUsername(getCurrentSystemUser().getName());
    return loggingDataDTO;
  }

  /**
   * Updates the WebServiceLog table with data received.
   *
   * @param creditCardTransactionID
   * @param decision
   * @param procStatusMessage
   * @param returnCode
   * @throws ServerArchipelException
   */
  private void updateWebServiceLog(long creditCardTransactionID, String decision, String procStatusMessage, String returnCode) throws ServerArchipelException {
    // The entry is looked up by the CCT ID as text with type "SOAP". When none exists, nothing is
    // written.
    WebServiceLog webServiceLog = pdWebServiceLog.getWebSrvLog(String.valueOf(creditCardTransactionID), "SOAP");
    if (webServiceLog != null) {
      // A null decision keeps the stored code; logExistingClosedARTransaction relies on this.
      if (decision != null) {
        webServiceLog.setCode(decision);
      }
      // The message is overwritten every time, so a null message on acceptance clears an older
      // one.
      webServiceLog.setMessage(procStatusMessage);
      // A return code is written only when given. Only logExistingClosedARTransaction passes one
      // ("NO_PROCESS").
      if (returnCode != null) {
        webServiceLog.setReturnCode(returnCode);
      }
      pdWebServiceLog.store(webServiceLog);
    }
  }

  /**
   * Returns message based on responseCode received from Freedom Pay.
   * Search into the database.
   *
   * @param responseCode
   * @return
   */
  private String getMessageBasedOnReasonCode(BigInteger responseCode, ABSResourceBundle resCreditCardPayment) {
    // A null code skips the database lookup and returns the msgUndefinedReasonCode text.
    if (responseCode == null) {
      return resCreditCardPayment.getString("msgUndefinedReasonCode");
    }
    int responseCodeValue = responseCode.intValue();
    try {
      // Looks up the DESCRIPTION column by the code's int value. If the description is empty, the
      // number itself is returned, for example code 201 gives "201".
      String description = pdResponseCodeTranslation.getFieldByCode("DESCRIPTION", responseCodeValue);
      if (!ABSStringUtils.isEmpty(description)) {
        return description;
      } else {
        return String.valueOf(responseCodeValue);
      }
    } catch (ServerArchipelException e) {
      // A failed lookup is only logged, and the numeric code is returned, so building the error
      // message can still finish.
      ExceptionHandlerServer.handleWithLogOnly(e, "Error when calling Freeway web service");
      return String.valueOf(responseCodeValue);
    }
  }

  /**
   * Creates the Freeway RequestMessage objects for the Authorization transaction (New Card action).
   *
   * @param billToCustomerDTO
   * @param customerCreditCard
   * @param creditCardTransactionID
   * @return
   * @throws ServerArchipelException
   */
  private RequestMessage buildRequestMessageForAuthorizationTransaction(BillToCustomerDTO billToCustomerDTO, CustomerCreditCard customerCreditCard,
      long creditCardTransactionID, String cardType) throws ServerArchipelException {
    // The customer's country decides whether the Canadian store and terminal IDs are used; only
    // the code "CA" counts.
    Country country = pdCountry.getCountryOfCustomer(billToCustomerDTO.getCustomerID());
    boolean isCanadaCountry = "CA".equals(country.getCode());
    RequestMessage requestMessage = buildRequestMessageWithCommonData(creditCardTransactionID, billToCustomerDTO.getCustomerNumber(),
        billToCustomerDTO.getCustomerZipCode(), cardType, isCanadaCountry);

    // Sent as a "verify" auth with a charge amount of "0" below.
    CCAuthService ccAuthService = new CCAuthService();
    ccAuthService.setRun("true");
    ccAuthService.setTransType("verify");
    requestMessage.setCcAuthService(ccAuthService);

    Pos pos = new Pos();
    pos.setEntryMode("keyed");
    // Keyed POS data comes from the card object: plain track data, encrypted track data, its
    // length and the KSN. The card is marked not present.
    pos.setTrack2(customerCreditCard.getDataString1());
    pos.setTrack2E(customerCreditCard.getEncryptedString1());
    pos.setTrack2Len(String.valueOf(customerCreditCard.getLengthString1()));
    pos.setTrackKsn(customerCreditCard.getKsn());
    pos.setCardPresent("N");
    pos.setEncMode("tdes");
    pos.setMsrType("idtechkb");
    // The payment date is the current time, formatted with the same seven-digit-fraction pattern
    // used to parse replies.
    pos.setPaymentDate(ABSDateUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSX"));

    requestMessage.setPos(pos);

    PurchaseTotals purchaseTotals = new PurchaseTotals();
    purchaseTotals.setChargeAmount("0");

    requestMessage.setPurchaseTotals(purchaseTotals);

    TokenCreateService tokenCreateService = new TokenCreateService();
    tokenCreateService.setRun("true");
    // Asks for a token of type "6". Its reply supplies the token fields that processNewCard copies
    // onto the card.
    tokenCreateService.setType("6");
    requestMessage.setTokenCreateService(tokenCreateService);

    com.freedompay.types.InvoiceHeader invoiceHeader = new com.freedompay.types.InvoiceHeader();
    // The CCT ID is used as the invoice number, since no invoice belongs to a card setup action.
    invoiceHeader.setInvoiceNumber(Long.toString(creditCardTransactionID));
    requestMessage.setInvoiceHeader(invoiceHeader);
    return requestMessage;
  }

  /**
   * Creates the Freeway RequestMessage objects for the Test Card transaction (Test Card action).
   *
   * @param billToCustomerDTO
   * @param customerCreditCard
   * @param creditCardTransactionID
   * @return
   * @throws ServerArchipelException
   */
  private RequestMessage buildRequestMessageForTestCardTransaction(BillToCustomerDTO billToCustomerDTO, CustomerCreditCard customerCreditCard,
      long creditCardTransactionID, String cardType) throws ServerArchipelException {
    // Same country rule as the authorization request: only "CA" selects the Canadian IDs.
    Country country = pdCountry.getCountryOfCustomer(billToCustomerDTO.getCustomerID());
    boolean isCanadaCountry = "CA".equals(country.getCode());
    RequestMessage requestMessage = buildRequestMessageWithCommonData(creditCardTransactionID, billToCustomerDTO.getCustomerNumber(),
        billToCustomerDTO.getCustomerZipCode(), cardType, isCanadaCountry);

    CCAuthService ccAuthService = new CCAuthService();
    ccAuthService.setRun("true");
    ccAuthService.setTransType("verify");
    requestMessage.setCcAuthService(ccAuthService);

    // The stored token is sent as the card, with card type "token".
    Card card = new Card();
    card.setCardType("token");
    card.setAccountNumber(customerCreditCard.getToken());
    requestMessage.setCard(card);

    PurchaseTotals purchaseTotals = new PurchaseTotals();
    // Charge amount "0", as in the new-card request.
    purchaseTotals.setChargeAmount("0");
    requestMessage.setPurchaseTotals(purchaseTotals);

    com.freedompay.types.InvoiceHeader invoiceHeader = new com.freedompay.types.InvoiceHeader();
    invoiceHeader.setInvoiceNumber(Long.toString(creditCardTransactionID));
    requestMessage.setInvoiceHeader(invoiceHeader);
    return requestMessage;
  }

  /**
   * Creates the Freeway RequestMessage objects for the Payment transaction (Process Payment action).
   *
   * @param creditCardTransaction
   * @param token
   * @param cardNumber
   * @param amountToPay
   * @return
   * @throws ServerArchipelException
   */
  private RequestMessage buildRequestMessageForPaymentTransaction(CreditCardTransaction creditCardTransaction, String token, String cardType, String cardNumber,
      Map<Amount, Double> amountToPay) throws ServerArchipelException {
    // 1. Build Common data
    Customer cust = creditCardTransaction.getCustomer();
    // A missing invoice address gives an empty postal code, and a missing country counts as not
    // Canada, so the request can still be built.
    String zipCode = cust.getInvoiceAddress() != null ? cust.getInvoiceAddress().getZipCode() : "";
    boolean isCanadaCountry = cust.getCountry() != null ? "CA".equals(cust.getCountry().getCode()) : false;

    RequestMessage requestMessage = buildRequestMessageWithCommonData(creditCardTransaction.getID(), cust.getNumber(), zipCode, cardType, isCanadaCountry);

    // The auth service is a purchase, unlike the verify auth of the card setup requests.
    CCAuthService ccAuthService = buildCCAuthService(cardNumber, cust);
    requestMessage.setCcAuthService(ccAuthService);

    // 2. Build Header Service
    addRequestMessageHeaderInformation(token, requestMessage);

    // 3. Build Totals Service
    List<Long> groupedInvoiceIDs = Arrays.asList(creditCardTransaction.getInvoiceHeader().getID());
    // The one-invoice list is used only when GROUPELECTRONICPAYMENTS is 1;
    // addRequestMessagePurchaseTotals makes that choice.
    addRequestMessagePurchaseTotals(creditCardTransaction, amountToPay, requestMessage, groupedInvoiceIDs);

    // 4. Build InvoiceHeader Service
    com.freedompay.types.InvoiceHeader invoiceHeader = new com.freedompay.types.InvoiceHeader();
    // The invoice number comes from the invoice header, and the purchaser code from the bill-to
    // customer number.
    invoiceHeader.setInvoiceNumber(String.valueOf(creditCardTransaction.getInvoiceHeader().getInvoiceNumber()));
    invoiceHeader.setPurchaserCode(String.valueOf(creditCardTransaction.getBillToCustomerLink().getCustomerNumber()));
    requestMessage.setInvoiceHeader(invoiceHeader);

    // 5. Build Item Service
    ArrayOfItem arrayOfItem = new ArrayOfItem();
    // The invoice's lines are loaded into the request's item list in place. The values false and
    // null select the single-invoice load.
    pdInvoiceLine.loadFreedompayInvoiceItems(creditCardTransaction.getInvoiceHeader().getID(), arrayOfItem.getItem(), false, null);
    requestMessage.setItems(arrayOfItem);

    // 6. Set ShipTo and ShipFrom data.
    setRequestMessageShipToAndFrom(creditCardTransaction, requestMessage);
    return requestMessage;
  }

  /**
   * Creates the Freeway RequestMessage objects for the Grouped Payment transactions (Process Payment action).
   *
   * @param headerCCT
   * @param creditCardTransactions
   * @param token
   * @param cardType
   * @param cardNumber
   * @param groupedCCTsInfo
   * @return
   * @throws ServerArchipelException
   */
  private RequestMessage buildRequestMessageForGroupedPaymentTransaction(CreditCardTransaction headerCCT, List<CreditCardTransaction> creditCardTransactions,
      String token, String cardType, String cardNumber, FreedomPayCCTransactionsInfo groupedCCTsInfo) throws ServerArchipelException {
    // 1. Build Common data
    Customer cust = headerCCT.getCustomer();
    // Same fallbacks as the single-invoice build: empty postal code and not Canada when data is
    // missing.
    String zipCode = cust.getInvoiceAddress() != null ? cust.getInvoiceAddress().getZipCode() : "";
    boolean isCanadaCountry = cust.getCountry() != null ? "CA".equals(cust.getCountry().getCode()) : false;

    RequestMessage requestMessage = buildRequestMessageWithCommonData(headerCCT.getID(), cust.getNumber(), zipCode, cardType, isCanadaCountry);

    CCAuthService ccAuthService = buildCCAuthService(cardNumber, cust);
    requestMessage.setCcAuthService(ccAuthService);

    // 2. Build Header Service
    addRequestMessageHeaderInformation(token, requestMessage);

    // 3. Build Totals Service
    Map<Amount, Double> amountToPayForInvoice = new EnumMap<>(Amount.class);
    // CHARGE takes the group's summed charge. TOTAL takes getTaxAmount, which
    // computeGroupAmountsAndFillCreditCardTransactions filled with the summed TOTAL amounts. The
    // CHARGE/TOTAL ratio in addRequestMessagePurchaseTotals therefore covers the whole group.
    amountToPayForInvoice.put(Amount.CHARGE, groupedCCTsInfo.getAmount());
    amountToPayForInvoice.put(Amount.TOTAL, groupedCCTsInfo.getTaxAmount());
    // One invoice ID per CCT, in list order. These IDs drive both the tax sum and the grouped item
    // load.
    List<Long> groupedInvoiceIDs = creditCardTransactions.stream().map(cct -> cct.getInvoiceHeader().getID()).collect(Collectors.toList());

    addRequestMessagePurchaseTotals(headerCCT, amountToPayForInvoice, requestMessage, groupedInvoiceIDs);

    // 4. Build InvoiceHeader Service
    com.freedompay.types.InvoiceHeader invoiceHeader = new com.freedompay.types.InvoiceHeader();
    // The invoice number and purchaser code are those of the header CCT only.
    invoiceHeader.setInvoiceNumber(String.valueOf(headerCCT.getInvoiceHeader().getInvoiceNumber()));
    invoiceHeader.setPurchaserCode(String.valueOf(headerCCT.getBillToCustomerLink().getCustomerNumber()));
    requestMessage.setInvoiceHeader(invoiceHeader);

    // 5. Build Item Service
    ArrayOfItem arrayOfItem = new ArrayOfItem();
    // The values true and the group's invoice IDs select the grouped item load, starting from the
    // header's invoice.
    pdInvoiceLine.loadFreedompayInvoiceItems(headerCCT.getInvoiceHeader().getID(), arrayOfItem.getItem(), true, groupedInvoiceIDs);
    requestMessage.setItems(arrayOfItem);

    // 6. Set ShipTo and ShipFrom data.
    setRequestMessageShipToAndFrom(headerCCT, requestMessage);
    return requestMessage;
  }

  /**
   * Sets ShipTo and ShipFrom objects of requestMessage
   *
   * @param creditCardTransaction
   * @param requestMessage
   * @throws ServerArchipelException
   */
  private void setRequestMessageShipToAndFrom(CreditCardTransaction creditCardTransaction, RequestMessage requestMessage) throws ServerArchipelException {
    ShipTo shipTo = new ShipTo();
    // Ship-to uses the VISIT address of the invoice's customer. The country description is set
    // only when a country is found.
    Address delToVisitAddress = pdCustomer.getAddressForCustomer(creditCardTransaction.getInvoiceHeader().getCustomer().getID(),
        "VISIT");
    shipTo.setPostalCode(String.valueOf(delToVisitAddress.getZipCode()));
    Country country = pdCountry.getCountryOfCustomer(creditCardTransaction.getInvoiceHeader().getCustomer().getID());
    if (country != null) {
      shipTo.setCountry(country.getDescription());
    }
    requestMessage.setShipTo(shipTo);

    ShipFrom shipFrom = new ShipFrom();
    String postalCode = "";
    RouteControl routeControl = creditCardTransaction.getInvoiceHeader().getRouteControl();
    // Ship-from uses the route's postal code when the invoice has a route with a positive ID. A
    // missing route, or an ID of 0 or less, falls back to the invoice business unit.
    if (routeControl != null && routeControl.getID() > 0) {
      postalCode = pdAddress.getZipCodeBasedOnRoute(routeControl.getID());
    } else {
      postalCode = pdAddress.getZipCodeBasedOnBusinessUnit(creditCardTransaction.getInvoiceHeader().getInvoiceBusinessUnit().getID());
    }
    shipFrom.setPostalCode(postalCode);
    requestMessage.setShipFrom(shipFrom);
  }

  /**
   * Find the main transaction for the CCT group: the one with the oldest Invoice Date.
   *
   * @param creditCardTransactions
   * @return
   */
  private CreditCardTransaction findMainCreditCardTransaction(List<CreditCardTransaction> creditCardTransactions) {
    // Sorts by invoice date in ascending order and takes the first, so the oldest invoice wins.
    // Stream.sorted is stable on a list, so among equal dates the earlier list entry wins. An
    // empty list gives a blank CCT, but processGroupedCreditCardTransactionsForPayment only calls
    // this with a non-empty list.
    return creditCardTransactions.stream().sorted((cct1, cct2) -> cct1.getInvoiceHeader().getInvoiceDate().compareTo(cct2.getInvoiceHeader().getInvoiceDate()))
        .findFirst().orElse(new CreditCardTransaction());
  }

  /**
   * Add Purchase Totals (taxes and total) to the requestMessage.
   * Considering the setting value: If the grouping setting is not enabled the tax amount will be added for the current CCT (one
   * transaction).
   * Otherwise it will be computed the sum of tax amounts for all the involved CCT in grouped transaction.
   *
   * @param creditCardTransaction
   * @param amountToPay
   * @param requestMessage
   * @throws ServerArchipelException
   */
  private void addRequestMessagePurchaseTotals(CreditCardTransaction creditCardTransaction, Map<Amount, Double> amountToPay, RequestMessage requestMessage,
      List<Long> groupedInvoiceIDs) throws ServerArchipelException {
    // The setting is read on every call, so a change takes effect on the next request built.
    int ssGROUPELECTRONICPAYMENTS = getIntSettingValue("GROUPELECTRONICPAYMENTS");
    PurchaseTotals purchaseTotals = new PurchaseTotals();
    // The charge is sent as Double text, for example 50.0 becomes "50.0".
    purchaseTotals.setChargeAmount(String.valueOf(amountToPay.get(Amount.CHARGE)));
    double taxTotal = 0.0d;
    // A TOTAL of exactly 0.0 gives a tax of 0 and skips the division below, which would otherwise
    // divide by zero.
    if (Double.valueOf(0.0d).equals(amountToPay.get(Amount.TOTAL))) {
      taxTotal = Double.parseDouble("0");
    } else {
      if (ssGROUPELECTRONICPAYMENTS != 1) {
        // Without grouping, the tax sum of this CCT's invoice is scaled by CHARGE/TOTAL. For
        // example, taxes 10, charge 50 and total 100 give a tax of 5.0.
        taxTotal = pdInvoiceLine.getSumOfTaxAmounts(creditCardTransaction.getInvoiceHeader().getID(), null) * amountToPay.get(Amount.CHARGE)
            / amountToPay.get(Amount.TOTAL);
      } else if (ssGROUPELECTRONICPAYMENTS == 1) {
        // With grouping, -1 plus the ID list sums the taxes of all grouped invoices. For example,
        // group taxes 12 with CHARGE 50 and TOTAL 100 give a tax of 6.0.
        taxTotal = pdInvoiceLine.getSumOfTaxAmounts(-1l, groupedInvoiceIDs) * amountToPay.get(Amount.CHARGE) / amountToPay.get(Amount.TOTAL);
      }
    }
    // The tax is rounded to the invoice decimals of the customer's currency. Duty and freight are
    // always sent as "0".
    purchaseTotals.setTaxTotal(String.valueOf(ABSNumberUtils.round(taxTotal, creditCardTransaction.getCustomer().getCurrency().getInvoiceAmountDecimals())));
    purchaseTotals.setDutyTotal("0");
    purchaseTotals.setFreightTotal("0");
    requestMessage.setPurchaseTotals(purchaseTotals);
  }

  /**
   * Add Header Info (ccCaptureService and card data) details to the requestMessage.
   *
   * @param token
   * @param requestMessage
   */
  private void addRequestMessageHeaderInformation(String token, RequestMessage requestMessage) {
    // The capture service is sent alongside the purchase auth from buildCCAuthService, with the
    // stored token as the card.
    CCCaptureService ccCaptureService = new CCCaptureService();
    ccCaptureService.setRun("true");
    Card card = new Card();
    card.setCardType("token");
    card.setAccountNumber(token);
    requestMessage.setCcCaptureService(ccCaptureService);
    requestMessage.setCard(card);
  }

  /**
   * Build the requestMessage setting data common for all types of services.
   *
   * @param creditCardTransactionID
   * @param customerNumber
   * @param customerZipCode
   * @return
   * @throws ServerArchipelException
   */
  private RequestMessage buildRequestMessageWithCommonData(long creditCardTransactionID, long customerNumber, String customerZipCode, String cardType,
      boolean isCanadaCountry) throws ServerArchipelException {
    RequestMessage requestMessage = new RequestMessage();
    // Store and terminal IDs come from settings, chosen by card type and by the Canada flag.
    requestMessage.setStoreId(getStoreID(cardType, isCanadaCountry));
    requestMessage.setTerminalId(getTerminalID(cardType, isCanadaCountry));
    // This is a numeric sum, not a concatenation: ID 5 and a clock value of 1000 give "1005". The
    // value changes with each millisecond.
    requestMessage.setMerchantReferenceCode(String.valueOf(creditCardTransactionID + System.currentTimeMillis()));
    BillTo billTo = new BillTo();
    billTo.setCustomerID(String.valueOf(customerNumber));
    billTo.setPostalCode(customerZipCode);
    requestMessage.setBillTo(billTo);
    ClientMetadata clientMetadata = new ClientMetadata();
    clientMetadata.setApplicationName("ABSSolute");
    // The version string passes through getABSSoluteVersion, which shortens values longer than 50
    // characters.
    clientMetadata.setApplicationVersion(getABSSoluteVersion());
    requestMessage.setClientMetadata(clientMetadata);
    return requestMessage;
  }

  /**
   * Build the purchase authorization service; marked as recurring commerce when the customer already has issued
   * transactions with this card.
   *
   * @param cardNumber
   * @param cust
   * @return
   * @throws ServerArchipelException
   */
  private CCAuthService buildCCAuthService(String cardNumber, Customer cust) throws ServerArchipelException {
    CCAuthService ccAuthService = new CCAuthService();
    ccAuthService.setRun("true");
    // The auth is always a purchase with recurring "Y".
    ccAuthService.setTransType("purchase");
    ccAuthService.setRecurring("Y");
    // The commerce indicator is set to "recurring" only when hasIssuedTransactions finds earlier
    // issued transactions for this customer and card number. Callers pass the masked number as
    // that card number.
    if (pdARTransaction.hasIssuedTransactions(cust.getID(), cardNumber)) {
      ccAuthService.setCommerceIndicator("recurring");
    }
    return ccAuthService;
  }

  /**
   * Returns ABS* version
   *
   * @return
   */
  private String getABSSoluteVersion() {
    String serverVersion = serverVersionCheckMgr.getServerVersion();
    // versions longer than 50 chars are cut before the patch hash, or else to the first 50 chars
    if (serverVersion.length() > 50) {
      // Example: a 70-character version with the marker at index 40 keeps its first 40 characters;
      // without the marker it keeps the first 50. The cut is made at the marker wherever it sits.
      int indexOfHashOfPatch = serverVersion.indexOf("hash of patch");
      if (indexOfHashOfPatch >= 0) {
        serverVersion = serverVersion.substring(0, indexOfHashOfPatch);
      } else {
        serverVersion = serverVersion.substring(0, 50);
      }
    }
    return serverVersion;
  }

  /**
   * Returns store ID depending country.
   *
   * @param isCanadaCountry - true iff customer country is Canada
   * @return
   * @throws ServerArchipelException
   */
  private String getStoreID(String cardType, boolean isCanadaCountry) throws ServerArchipelException {
    // American Express cards are matched by card type title. An empty or "-" setting value falls
    // back to the general ID; for example an AmEx card in Canada with CREDITCARDAMEXSTOREIDCA set
    // to "-" uses CREDITCARDSTOREIDCA.
    if (CustomerCreditCard.CardType.AMERICANEXPRESS.getTitle().equals(cardType)) {
      String ssValue = getStringSettingValue(isCanadaCountry ? "CREDITCARDAMEXSTOREIDCA" : "CREDITCARDAMEXSTOREID");
      if (!ABSStringUtils.isEmpty(ssValue) && !"-".equals(ssValue)) {
        return ssValue;
      }
    }
    return getStringSettingValue(isCanadaCountry ? "CREDITCARDSTOREIDCA" : "CREDITCARDSTOREID");
  }

  /**
   * Returns Terminal ID depending country.
   *
   * @param isCanadaCountry - true iff customer country is Canada
   * @return
   * @throws ServerArchipelException
   */
  private String getTerminalID(String cardType, boolean isCanadaCountry) throws ServerArchipelException {
    // Same fallback rule as getStoreID. For a Canadian AmEx card the key read is
    // CREDITCARDAMXTERMINALIDCA.
    if (CustomerCreditCard.CardType.AMERICANEXPRESS.getTitle().equals(cardType)) {
      String ssValue = getStringSettingValue(isCanadaCountry ? "CREDITCARDAMXTERMINALIDCA" : "CREDITCARDAMEXTERMINALID");
      if (!ABSStringUtils.isEmpty(ssValue) && !"-".equals(ssValue)) {
        return ssValue;
      }
    }
    return getStringSettingValue(isCanadaCountry ? "CREDITCARDTERMINALIDCA" : "CREDITCARDTERMINALID");
  }

  /**
   * Settles the CCT IDs of every RemitBatch key one by one, counting accepted ones and logging the
   * batch totals. A null plant process marks a manual run.
   */
  @Override
  @AbsTransactional(propagation = AbsPropagation.REQUIRED, doCommit = true)
  public int settleTransactions(CallbackObject pl, HashMap<RemitBatch, List<Long>> cctsPerRB, long buID, PlantProcess pp, ScheduledProcessLogFile logProcessing)
      throws ServerArchipelException {
    ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res", ABSStringUtils.getLocale(getCurrentLanguage().getCode()));
    ABSResourceBundle resCreditCardPayment = ABSResourceBundle.getBundle("CreditCardPayment_Res");
    ProxyCallbackProgressListener proxyPL = null;
    // The progress listener is wrapped only when one is given; every later progress call checks
    // proxyPL for null.
    if (pl != null) {
      proxyPL = new ProxyCallbackProgressListener(pl);
    }
    // A manual run lets lockAndCheckShouldProcessCCT accept status 3, and it makes
    // buildPaymentProcessingDTO pick the manual codes.
    boolean manualPayment = pp == null;
    try {
      if (proxyPL != null) {
        proxyPL.startProcess();
        // Bar units are the RemitBatch keys; sub-units are the CCT IDs of each key.
        proxyPL.setNoOfUnitsBar(cctsPerRB.size());
      }
      Date currentDate = Date.valueOf(LocalDate.now());

      // Reuses the log file it was given, otherwise creates one.
      logProcessing = buildLogProcessing(buID, pp, logProcessing, currentDate);
      int authorized = 0;
      int total = 0;
      if (!cctsPerRB.isEmpty()) {
        getCommon().createHeaderLog(res.getString("settleCreditCard1"), proxyPL, logProcessing, currentDate, null);
        for (Map.Entry<RemitBatch, List<Long>> pair : cctsPerRB.entrySet()) {
          if (proxyPL != null) {
            proxyPL.setNoOfSubunitsBar(pair.getValue().size());
          }
          for (Long cctID : pair.getValue()) {
            // The authorized count is passed through each call and returned updated. Exceptions
            // from one CCT are caught inside settleOneTransaction, so the loop moves on to the
            // next ID.
            authorized = settleOneTransaction(authorized, pair, cctID, res, proxyPL, logProcessing, resCreditCardPayment, manualPayment);
          }
          if (proxyPL != null) {
            proxyPL.incrementBar();
          }
          total += pair.getValue().size();
        }
        // The logged total counts every ID, failed ones included.
        addBatchInfoToLog(total, authorized, logProcessing);
      } else {
        getCommon().addToLog(logProcessing, proxyPL, res.getString("msgNoTransactionFound") + " " + Timestamp.valueOf(LocalDateTime.now()),
            1);
      }
    } catch (Exception ex) {
      // Any other failure is written to the process log and the listener, then handed to the
      // handler with msgError.
      getCommon().logException(logProcessing, proxyPL, ex);
      ExceptionHandlerServer.handle(ex, res.getString("msgError"));
      return 2;
    } finally {
      if (proxyPL != null) {
        // The progress process is ended with the current session even after a failure.
        proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
      }
      // The log file is closed here only on manual runs. Scheduled runs pass pp, and
      // processCreditCardTransactions ends the log in its own finally block.
      if (logProcessing != null && pp == null) {
        logProcessing.end();
      }
    }
    return 2;
  }

  private ScheduledProcessLogFile buildLogProcessing(long buID, PlantProcess pp, ScheduledProcessLogFile logProcessing, Date currentDate)
      throws ServerArchipelException {
    BusinessUnit bu = null;
    // The business unit is loaded only for a positive ID; otherwise the plant is found from the
    // plant process alone.
    if (buID > 0) {
      bu = getCommon().getBUDetails(buID);
    }
    Plant plant = getCommon().getProcessPlant(bu, pp);
    // A log file passed in is returned unchanged.
    if (logProcessing == null) {
      logProcessing = getCommon().createLogFile(currentDate, plant, pp, "SettleTransactions");
    }
    return logProcessing;
  }

  /**
   * Settles one group. processGroupedTransactions calls it as a plain method for each group in
   * turn.
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRED, doCommit = true)
  public void settleGroupedTransactions(FreedomPayCCTransactionsInfo groupedTransInfo, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL,
      ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
    try {
      Date currentDate = Date.valueOf(LocalDate.now());
      int authorized = 0;

      // An empty ID list only logs msgNoTransactionFound. A non-empty list lets
      // settleOneGroupedTransaction and its error handling use get(0).
      if (!groupedTransInfo.getCreditCardTransactionIds().isEmpty()) {
        getCommon().createHeaderLog(res.getString("settleCreditCard1"), proxyPL, logProcessing, currentDate, null);
        authorized = settleOneGroupedTransaction(authorized, groupedTransInfo, res, proxyPL, logProcessing, resCreditCardPayment);

        // The logged batch size is the number of IDs, including any left out for having nothing to
        // pay.
        addBatchInfoToLog(groupedTransInfo.getCreditCardTransactionIds().size(), authorized, logProcessing);
      } else {
        getCommon().addToLog(logProcessing, proxyPL, res.getString("msgNoTransactionFound") + " " + Timestamp.valueOf(LocalDateTime.now()),
            1);
      }
    } catch (Exception ex) {
      // Errors are logged to the process log and the listener and then handed to the handler with
      // msgError.
      getCommon().logException(logProcessing, proxyPL, ex);
      ExceptionHandlerServer.handle(ex, res.getString("msgError"));
    }
  }

  private int settleOneTransaction(int authorized, Map.Entry<RemitBatch, List<Long>> pair, Long cctID, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL,
      ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment, boolean manualPayment) throws ServerArchipelException {
    try {
      // processCreditCardTransactionForPayment returns 3 on every path that gets no accepted
      // reply, so any other result counts as authorized.
      int result = runThroughProxy(this).processCreditCardTransactionForPayment(pair.getKey(), cctID, res, proxyPL, logProcessing, resCreditCardPayment,
          manualPayment);
      if (result != 3) {
        authorized++;
      }
    } catch (ServerArchipelException e) {
      // A ServerArchipelException is written with writeExceptionToLog; other exceptions go through
      // handleWithLogOnly. In both cases the CCT is then marked with msgProcessingError.
      logException(e, true, "Error processing Credit Card Payment caused by (above logged Exception): " + e.getMessage(), res, proxyPL, logProcessing);
      handleProcessingException(cctID, null, resCreditCardPayment);
    } catch (Exception e) {
      logException(e, false, "Error processing Credit Card Payment", res, proxyPL, logProcessing);
      handleProcessingException(cctID, null, resCreditCardPayment);
    }
    // The sub-unit bar advances after each ID, also after a failure.
    if (proxyPL != null) {
      proxyPL.incrementSubUnitsBar();
    }
    return authorized;
  }

  public int settleOneGroupedTransaction(int authorized, FreedomPayCCTransactionsInfo groupedCCTsInfo, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL,
      ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
    try {
      int result = runThroughProxy(this).processGroupedCreditCardTransactionsForPayment(groupedCCTsInfo, res, proxyPL, logProcessing, resCreditCardPayment);
      if (result != 3) {
        // On success the count grows by approvedTransactions, which
        // processGroupedCreditCardTransactionsForPayment sets to the number of charged CCTs. For
        // example, 3 IDs with one having nothing to pay add 2.
        authorized = authorized + groupedCCTsInfo.getApprovedTransactions();
      }
    } catch (ServerArchipelException e) {
      logException(e, true, "Error processing Credit Card Payment caused by (above logged Exception): " + e.getMessage(), res, proxyPL, logProcessing);
      // The first ID is passed as the main CCT together with the full ID list, so every CCT of the
      // group gets the processing-error status.
      handleProcessingException(groupedCCTsInfo.getCreditCardTransactionIds().get(0), groupedCCTsInfo.getCreditCardTransactionIds(), resCreditCardPayment);
    } catch (Exception e) {
      logException(e, false, "Error processing Credit Card Payment", res, proxyPL, logProcessing);
      handleProcessingException(groupedCCTsInfo.getCreditCardTransactionIds().get(0), groupedCCTsInfo.getCreditCardTransactionIds(), resCreditCardPayment);
    }
    return authorized;
  }

  private void handleProcessingException(Long cctID, List<Long> creditCardTransactionIDs, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
    List<CreditCardTransaction> creditCardTransactions = null;
    if (creditCardTransactionIDs != null) {
      // The bare CCTs hold only their IDs, which is all the status update uses. A null ID list
      // updates just the single CCT.
      creditCardTransactions = creditCardTransactionIDs.stream().map(id -> new CreditCardTransaction(id)).collect(Collectors.toList());
    }
    // Routed through runThroughProxy(this) to the method annotated REQUIRES_NEW with doCommit.
    runThroughProxy(this).updateCreditCardTransactionWhenProcessingError(cctID, creditCardTransactions, resCreditCardPayment);
  }

  private void logException(Exception e, boolean logOnly, String errorMessage, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL,
      ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
    // Writes msgTransFailedCheck at level 3 and then the exception details. logOnly picks
    // writeExceptionToLog over handleWithLogOnly.
    String lineForLog = res.getString("msgTransFailedCheck");
    getCommon().addToLog(logProcessing, proxyPL, lineForLog, 3);
    getCommon().logException(logProcessing, proxyPL, e);
    if (logOnly) {
      ExceptionHandlerServer.writeExceptionToLog(e, errorMessage);
    } else {
      ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
    }
  }

  /**
   * Charges one CCT and is annotated REQUIRES_NEW with doCommit. It returns 3 unless the processor
   * accepts the payment, and 2 after acceptance.
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public int processCreditCardTransactionForPayment(RemitBatch remitBatch, Long cctID, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL,
      ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment, boolean manualPayment) throws ServerArchipelException {
    int result = 3;
    CreditCardTransaction creditCardTransaction = new CreditCardTransaction(cctID);
    // The CCT is filled from storage before its customer and invoice are read below.
    loadInfoCreditCardTransaction(creditCardTransaction);

    // Both checks run in this order, and each may reject the CCT with its own status. The amount
    // check runs even when no usable card was found.
    CustomerCreditCard customerCreditCard = checkAndGetCustomerCreditCard(creditCardTransaction, null, proxyPL, logProcessing, resCreditCardPayment);
    Map<Amount, Double> amountToPayForInvoice = checkAndGetAmountToPayForInvoice(creditCardTransaction, proxyPL, logProcessing, resCreditCardPayment);
    double amountToPay = amountToPayForInvoice.get(Amount.CHARGE);
    // The charge goes ahead only with a usable card and a positive amount. Otherwise the checks
    // above have already set the CCT's status.
    if (customerCreditCard != null && amountToPay > 0) {
      logProcessedTransactions(creditCardTransaction, amountToPay, proxyPL, logProcessing);

      // Locking and the status recheck come after the log line. A skipped CCT returns 3 early
      // without advancing the sub-unit bar here.
      if (!lockAndCheckShouldProcessCCT(creditCardTransaction, proxyPL, logProcessing, resCreditCardPayment, manualPayment)) {
        return result;
      }

      ResponseDTO responseDTO = processPaymentWithCard(creditCardTransaction, customerCreditCard, amountToPayForInvoice, resCreditCardPayment);
      if (responseDTO != null) {
        // An empty status message marks an accepted payment.
        if (ABSStringUtils.isEmpty(responseDTO.getProcStatusMessage())) {
          // If the CCT already has a closed AR transaction, the payment is only logged and not
          // posted again. The result is still 2.
          if (hasClosedARTransaction(creditCardTransaction)) {
            logExistingClosedARTransaction(proxyPL, logProcessing, creditCardTransaction);
          } else {
            processPaymentAfterSettle(remitBatch, creditCardTransaction, buildPaymentProcessingDTO(responseDTO, null, manualPayment), logProcessing);
            getCommon().addToLog(logProcessing, proxyPL, resCreditCardPayment.getString("msgPaymentAccepted"), 1);
          }
          result = 2;
        } else {
          String message = resCreditCardPayment.getString("msgPaymentRejected") + ": " + responseDTO.getProcStatusMessage();
          getCommon().addToLog(logProcessing, proxyPL, message, 3);
        }
      } else {
        // A null response means processPaymentWithCard caught an exception.
        getCommon().addToLog(logProcessing, proxyPL, res.getString("msgTransFailedCheck"), 3);
      }
    }
    if (proxyPL != null) {
      proxyPL.incrementSubUnitsBar();
    }
    return result;
  }

  private boolean lockAndCheckShouldProcessCCT(CreditCardTransaction creditCardTransaction, ProxyCallbackProgressListener proxyPL,
      ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment, boolean manualPayment) throws ServerArchipelException {
    try {
      // NOWAIT makes a CCT locked by another session raise ResourceBusyException at once. The CCT
      // is then logged at level 2 and skipped.
      pdCreditCardTransaction.lockAndGetUpdateInfo(creditCardTransaction, "NOWAIT");
    } catch (ResourceBusyException e) {
      String message = MessageFormat.format(resCreditCardPayment.getString("msgCCTLocked"), creditCardTransaction.getID());
      getCommon().addToLog(logProcessing, proxyPL, message, 2);
      return false;
    }
    // The status is read again from the table after locking, not from the loaded object, so a
    // change made since loading is seen.
    int actualStatus = (int) getIDByCode("CREDITCARDTRANSACTION", "CREDITCARDTRANSACTION_ID", "STATUS", creditCardTransaction.getID());
    // Passes status 0 always, and status 3 only on manual runs. For example, status 3 on a
    // scheduled run is skipped, and status 2 is skipped on any run.
    if (0 != actualStatus && (!manualPayment || 3 != actualStatus)) {
      String message = MessageFormat.format(resCreditCardPayment.getString("msgCCTStatusChanged"), creditCardTransaction.getID(), actualStatus);
      getCommon().addToLog(logProcessing, proxyPL, message, 2);
      return false;
    }
    return true;
  }

  /**
   * @param creditCardTransaction
   * @param amountToPay
   * @param proxyPL
   * @param logProcessing
   */
  private void logProcessedTransactions(CreditCardTransaction creditCardTransaction, double amountToPay, ProxyCallbackProgressListener proxyPL,
      ScheduledProcessLogFile logProcessing) {
    // The log line is built only when there is a log file or a listener to receive it.
    if (logProcessing != null || proxyPL != null) {
      String message = createLineInLogFile(creditCardTransaction.getCustomer(), creditCardTransaction, amountToPay);
      getCommon().addToLog(logProcessing, proxyPL, message, 1);
    }
  }

  /**
   * Charges a whole group in one request and is annotated REQUIRES_NEW with doCommit. It returns 3
   * unless the processor accepts.
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public int processGroupedCreditCardTransactionsForPayment(FreedomPayCCTransactionsInfo groupedCCTsInfo, ABSResourceBundle res,
      ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
    int result = 3;
    List<CreditCardTransaction> creditCardTransactions = new ArrayList<>();

    // Fills the list with CCTs that have a positive charge and returns the rounded charge sum. An
    // empty list returns 3 at once.
    double groupedChargeAmount = computeGroupAmountsAndFillCreditCardTransactions(groupedCCTsInfo, creditCardTransactions, proxyPL, logProcessing,
        resCreditCardPayment);

    if (creditCardTransactions.isEmpty()) {
      return result;
    }

    // The card is taken from the first CCT's customer. The whole list is passed, so a rejection
    // marks every CCT of the group.
    CustomerCreditCard customerCreditCard = checkAndGetCustomerCreditCard(creditCardTransactions.get(0), creditCardTransactions, proxyPL, logProcessing,
        resCreditCardPayment);
    if (customerCreditCard != null && groupedChargeAmount > 0) {
      // The header is the CCT with the oldest invoice date. It keys the request, the log entry and
      // the AR transaction.
      CreditCardTransaction headerCCT = findMainCreditCardTransaction(creditCardTransactions);

      logProcessedTransactions(headerCCT, groupedCCTsInfo.getAmount(), proxyPL, logProcessing);

      // Every CCT must lock and pass the status check, with manualPayment false so status 3 is not
      // accepted. The first failure returns 3 before the processor is called.
      for (CreditCardTransaction cct : creditCardTransactions) {
        if (!lockAndCheckShouldProcessCCT(cct, proxyPL, logProcessing, resCreditCardPayment, false)) {
          return result;
        }
      }

      ResponseDTO responseDTO = processGroupedPaymentWithCard(headerCCT, creditCardTransactions, customerCreditCard, groupedCCTsInfo, resCreditCardPayment);
      if (responseDTO != null) {
        if (ABSStringUtils.isEmpty(responseDTO.getProcStatusMessage())) {
          if (hasClosedARTransaction(headerCCT)) {
            logExistingClosedARTransaction(proxyPL, logProcessing, headerCCT);
          } else {
            processGroupedPaymentAfterSettle(creditCardTransactions, groupedChargeAmount, headerCCT, responseDTO, logProcessing);
            getCommon().addToLog(logProcessing, proxyPL, resCreditCardPayment.getString("msgPaymentAccepted"), 1);
          }
          // The approved count is set only on acceptance, including the closed-AR branch.
          groupedCCTsInfo.setApprovedTransactions(creditCardTransactions.size());
          result = 2;
        } else {
          String message = resCreditCardPayment.getString("msgPaymentRejected") + ": " + responseDTO.getProcStatusMessage();
          getCommon().addToLog(logProcessing, proxyPL, message, 3);
        }
      } else {
        getCommon().addToLog(logProcessing, proxyPL, res.getString("msgTransFailedCheck"), 3);
      }
    }
    return result;
  }

  public void logExistingClosedARTransaction(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, CreditCardTransaction headerCCT)
      throws ServerArchipelException {
    // Stored as the log message with return code "NO_PROCESS". The decision is null, so the
    // entry's code stays unchanged.
    String procStatusMessage = "There is already an ARTransation with id: " + headerCCT.getArtransaction().getID() + " and it is closed";
    updateWebServiceLog(headerCCT.getID(), null, procStatusMessage, "NO_PROCESS");
    getCommon().addToLog(logProcessing, proxyPL, procStatusMessage, 2);
  }

  private double computeGroupAmountsAndFillCreditCardTransactions(FreedomPayCCTransactionsInfo groupedCCTsInfo, List<CreditCardTransaction> creditCardTransactions,
      ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
    double groupedChargeAmount = 0;
    double groupedTotalAmount = 0;
    // Each ID is loaded and its open amount checked. CCTs with a charge of 0 or less are rejected
    // by that check and left out of the list.
    for (long cctID : groupedCCTsInfo.getCreditCardTransactionIds()) {
      CreditCardTransaction cct = new CreditCardTransaction(cctID);
      loadInfoCreditCardTransaction(cct);
      Map<Amount, Double> amountToPayForInvoice = checkAndGetAmountToPayForInvoice(cct, proxyPL, logProcessing, resCreditCardPayment);
      // The charge is stored on the CCT, so the closed-AR and settlement steps can later read it
      // as the CCT's amount.
      cct.setAmount(amountToPayForInvoice.get(Amount.CHARGE));
      if (cct.getAmount() > 0) {
        groupedChargeAmount += amountToPayForInvoice.get(Amount.CHARGE);
        groupedTotalAmount += amountToPayForInvoice.get(Amount.TOTAL);
        creditCardTransactions.add(cct);
      }
    }
    if (!creditCardTransactions.isEmpty()) {
      // Rounding uses the first CCT's currency. For example, charges 30.0 and 20.0 with totals 60
      // and 40 give an amount of 50.0 and a tax amount field of 100.0.
      int invoiceAmountDecimals = creditCardTransactions.get(0).getCustomer().getCurrency().getInvoiceAmountDecimals();
      groupedChargeAmount = ABSNumberUtils.round(groupedChargeAmount, invoiceAmountDecimals);
      groupedTotalAmount = ABSNumberUtils.round(groupedTotalAmount, invoiceAmountDecimals);
      groupedCCTsInfo.setAmount(groupedChargeAmount);
      groupedCCTsInfo.setTaxAmount(groupedTotalAmount);
    }
    return groupedChargeAmount;
  }

  public void processGroupedPaymentAfterSettle(List<CreditCardTransaction> creditCardTransactions, double groupedChargeAmount, CreditCardTransaction headerCCT,
      ResponseDTO responseDTO, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
    // A new RemitBatch is loaded for the header's business unit with the group charge and the
    // DTO's payment type.
    RemitBatch remitBatch = new RemitBatch();
    // With the header given, the DTO starts with the header's own amount, which the next line
    // replaces with the group charge.
    PaymentProcessingDTO paymentDTO = buildPaymentProcessingDTO(responseDTO, headerCCT, false);
    paymentDTO.setAmount(groupedChargeAmount);
    loadRemitBatch(remitBatch, headerCCT.getBusinessUnit(), groupedChargeAmount, paymentDTO.getRemitBatchPaymentType());

    // One AR transaction covers the whole group, under the header CCT's customer.
    ARTransaction mainARTransaction = createARTransaction(headerCCT.getCustomer(), remitBatch, headerCCT.getBusinessUnit(), paymentDTO);
    for (CreditCardTransaction cct : creditCardTransactions) {
      cct.setArtransaction(mainARTransaction);
      // Each CCT is linked by writing ARTRANSACTION_ID directly, and then the payment is applied
      // to that CCT.
      pdCreditCardTransaction.updateColumn("CREDITCARDTRANSACTION", "ARTRANSACTION_ID", cct.getID(), mainARTransaction.getID());
      applyPayment(cct, paymentDTO.getCashApplicationOrigin(), logProcessing);
    }
  }

  private PaymentProcessingDTO buildPaymentProcessingDTO(ResponseDTO responseDTO, CreditCardTransaction creditCardTransaction, boolean manualPayment) {
    PaymentProcessingDTO dto = new PaymentProcessingDTO();
    // The amount comes from the CCT when one is given, otherwise from the amount returned in the
    // response.
    if (creditCardTransaction != null) {
      dto.setAmount(creditCardTransaction.getAmount());
    } else {
      dto.setAmount(responseDTO.getAmount());
    }
    // All four codes are chosen together by manualPayment. Grouped settlement always passes false.
    dto.setArTransactionOrigin(manualPayment ? 18 : 14);
    dto.setArTransactionPaymentType(manualPayment ? 2 : 11);
    dto.setCashApplicationOrigin(manualPayment ? (byte) 9 : (byte) 7);
    dto.setRemitBatchPaymentType(manualPayment ? 2 : 11);
    dto.setPaymentReference(getPaymentReference(responseDTO));
    // The masked card number serves as the remit identification.
    dto.setRemitIdentification(responseDTO.getAccountNumberMasked());

    return dto;
  }

  private String getPaymentReference(ResponseDTO responseDTO) {
    // American Express cards give "RECURAME"; every other card type gives "RECURMCV".
    return responseDTO.getCustomerCreditCard().getCardType() == CustomerCreditCard.CardType.AMERICANEXPRESS ? "RECURAME" : "RECURMCV";
  }

  public CustomerCreditCard checkAndGetCustomerCreditCard(CreditCardTransaction creditCardTransaction, List<CreditCardTransaction> creditCardTransactions,
      ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
    Customer customer = creditCardTransaction.getCustomer();
    // The customer's payment type must be 2. Otherwise the CCT gets status 4 with
    // procMsgPaymentNotCC and null is returned.
    if (2 == pdCustomer.getCustomerPaymentType(customer.getID())) {
      CustomerCreditCard customerCreditCard = new CustomerCreditCard(customer.getID());
      try {
        // A NoDataFoundException means the customer has no card. The CCT then gets status 3 with
        // procNoCardOrToken.
        pdCustomerCreditCard.load(customerCreditCard, false);
      } catch (NoDataFoundException e) {
        getCommon().addToLog(logProcessing, proxyPL, getMessageForCustomer(resCreditCardPayment.getString("msgNoCardForCustomer"), customer), 3);
        String procStatusMessage = resCreditCardPayment.getString("procNoCardOrToken");
        updateCreditCardTransactionWhenWrongSetupRejected(creditCardTransaction, procStatusMessage, 3, creditCardTransactions);
        return null;
      }
      // isAfter is strict, so a card is still accepted on its expiry date and rejected from the
      // next day.
      if (getCurrentDate().isAfter(customerCreditCard.getCardExpiryDate())) {
        getCommon().addToLog(logProcessing, proxyPL, getMessageForCustomer(resCreditCardPayment.getString("msgCardExpiredForCustomer"), customer), 3);
        String procStatusMessage = resCreditCardPayment.getString("procMsgExpired");
        updateCreditCardTransactionWhenWrongSetupRejected(creditCardTransaction, procStatusMessage, 3, creditCardTransactions);
        return null;
      }
      // A card without a token is rejected with the same message as a missing card.
      if (customerCreditCard.getToken() == null) {
        getCommon().addToLog(logProcessing, proxyPL, getMessageForCustomer(resCreditCardPayment.getString("msgNoToken"), customer), 3);
        String procStatusMessage = resCreditCardPayment.getString("procNoCardOrToken");
        updateCreditCardTransactionWhenWrongSetupRejected(creditCardTransaction, procStatusMessage, 3, creditCardTransactions);
        return null;
      }
      return customerCreditCard;

    } else {
      getCommon().addToLog(logProcessing, proxyPL, getMessageForCustomer(resCreditCardPayment.getString("msgCustomerNotUsingCard"), customer),
          3);
      String procStatusMessage = resCreditCardPayment.getString("procMsgPaymentNotCC");
      updateCreditCardTransactionWhenWrongSetupRejected(creditCardTransaction, procStatusMessage, 4,
          creditCardTransactions);
      return null;
    }
  }

  private String getMessageForCustomer(String messageToFormat, Customer customer) {
    // The format gets the customer number as {0} and the name as {1}.
    return MessageFormat.format(messageToFormat, customer.getNumber(), customer.getName());
  }

  public LocalDate getCurrentDate() {
    // Today's date feeds the expiry check and the log file date in processCreditCardTransactions.
    return LocalDate.now();
  }

  private Map<Amount, Double> checkAndGetAmountToPayForInvoice(CreditCardTransaction creditCardTransaction, ProxyCallbackProgressListener proxyPL,
      ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
    // Reads the invoice's open debit amounts. A CHARGE of 0 or less is logged at level 1 and the
    // CCT gets status 4 with the same message; the map is still returned so the caller decides by
    // amount.
    Map<Amount, Double> result = pdARTransaction.getOpenDebitAmountPerInvoice(creditCardTransaction.getInvoiceHeader().getID());
    if (result.get(Amount.CHARGE) <= 0) {
      String message = MessageFormat.format(resCreditCardPayment.getString("msgNothingToPay"), creditCardTransaction.getInvoiceHeader().getInvoiceNumber(),
          creditCardTransaction.getCustomer().getNumber(), creditCardTransaction.getCustomer().getName());
      getCommon().addToLog(logProcessing, proxyPL, message, 1);
      updateCreditCardTransactionWhenWrongSetupRejected(creditCardTransaction, message, 4, null);
    }
    return result;
  }

  @Override
  public void processCreditCardTransactions(PlantProcess plantprocess) throws ServerArchipelException {
    // The setting is read once per run; the value 1 selects grouped settlement.
    int ssGROUPELECTRONICPAYMENTS = getIntSettingValue("GROUPELECTRONICPAYMENTS");
    ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res", ABSStringUtils.getLocale(getCurrentLanguage().getCode()));
    ABSResourceBundle resCreditCardPayment = ABSResourceBundle.getBundle("CreditCardPayment_Res");
    ScheduledProcessLogFile logProcessing = null;
    try {
      // The log is created here and passed down. settleTransactions reuses it and leaves ending it
      // to the finally block below.
      logProcessing = getCommon().createLogFile(Date.valueOf(getCurrentDate()), plantprocess.getPlant(), plantprocess, "SettleTransactions");
      HashMap<RemitBatch, List<Long>> cctsPerRB = new HashMap<>();

      if (ssGROUPELECTRONICPAYMENTS == 1) {
        processGroupedTransactions(plantprocess, res, null, logProcessing, resCreditCardPayment);
      } else {
        List<Long> transactionsIDs = pdCreditCardTransaction.getCollectionForTakeElectronicPaymentFreedomPay(plantprocess.getPlant().getID());
        // All IDs go under one new RemitBatch key. buID -1 makes buildLogProcessing skip loading a
        // business unit.
        cctsPerRB.put(new RemitBatch(), transactionsIDs);
        settleTransactions(null, cctsPerRB, -1l, plantprocess, logProcessing);
      }
    } catch (RuntimeException e) {
      // Runtime exceptions are rethrown unchanged, though the finally block still ends the log.
      // Checked exceptions are logged, and the plant process status is set to 3.
      throw e;
    } catch (Exception e) {
      if (logProcessing != null) {
        logProcessing.addMessageLinePlusNewLine(res.getString("msgError") + " " + e.getMessage(), 3);
      }
      plantprocess.setStatus(3);
      ExceptionHandlerServer.handle(e, res.getString("msgError"));
      return;
    } finally {
      if (logProcessing != null) {
        // The log is ended on every path, including after a rethrown runtime exception.
        logProcessing.end();
      }
    }
  }

  private void processGroupedTransactions(PlantProcess plantProcess, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL,
      ScheduledProcessLogFile logProcessing, ABSResourceBundle resCreditCardPayment) throws ServerArchipelException {
    // One FreedomPayCCTransactionsInfo per group is returned for the plant. The groups are settled
    // in order with no progress listener.
    List<FreedomPayCCTransactionsInfo> groupedCCTsPerCustomer = pdCreditCardTransaction
        .getGroupedCollectionForTakeElectronicPaymentFreedomPay(plantProcess.getPlant().getID());
    for (FreedomPayCCTransactionsInfo cctInfo : groupedCCTsPerCustomer) {
      settleGroupedTransactions(cctInfo, res, proxyPL, logProcessing, resCreditCardPayment);
    }
  }

  private static Date parseDate(String text, String pattern) {
    // Keeps the calendar date written in the text and does not apply the offset, so a late-evening
    // time with a negative offset stays on that day.
    ZonedDateTime parsedDate = parseZonedDateTime(text, pattern);
    return Date.valueOf(parsedDate.toLocalDate());
  }

  private static Timestamp parseTimestamp(String text, String pattern) {
    // Gives a Timestamp of the wall-clock time in the text, with the offset dropped.
    ZonedDateTime parsedDate = parseZonedDateTime(text, pattern);
    return Timestamp.valueOf(parsedDate.toLocalDateTime());
  }

  private static ZonedDateTime parseZonedDateTime(String text, String pattern) {
    // A new formatter is built per call. Text that does not match raises DateTimeParseException,
    // and null text raises NullPointerException.
    return ZonedDateTime.parse(text, DateTimeFormatter.ofPattern(pattern));
  }

}
