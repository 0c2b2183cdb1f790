/*
 * Records one card payment transaction with its amount and the customer, bill-to link, business
 * unit, web user, invoice header and AR transaction it concerns. It also keeps the codes, messages
 * and times recorded for it. Both constructors end in fillDefaultValues, which sets every String
 * field to an empty string but leaves every object, date and timestamp null. String getters
 * therefore return non-null until a null is set, while the others must be checked. The class only
 * stores values: none of its methods contacts a payment service or changes one field from another.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.sql.Timestamp;

public class CreditCardTransaction extends PersistentObject {
    private double amount;
    /**
     * A second status code beside status; the two ints are set separately, and nothing here keeps
     * them consistent.
     */
    private int approvalStatus;
    private ARTransaction artransaction;
    private String authorizationCode;
    /**
     * A CustomerLink kept apart from the customer field; the two are set independently.
     */
    private CustomerLink billToCustomerLink;
    private BusinessUnit businessUnit;
    private String cardBrand;
    /**
     * A java.sql.Date, unlike respDateTime and lastExportTimestamp, which are Timestamps and so
     * keep the time of day down to fractions of a second.
     */
    private Date creationDate;
    private Customer customer;
    private InvoiceHeader invoiceHeader;
    /**
     * Null after construction; nothing inside this class sets it.
     */
    private Timestamp lastExportTimestamp;
    private String merchantID;
    /**
     * A bare int code, zero after construction; the class gives it no fixed range.
     */
    private int origin;
    private String procStatusMessage;
    /**
     * profileNumber, profileProcStatus and profileProcStatusMsg are three separate Strings that
     * each start empty; setting one leaves the others untouched.
     */
    private String profileNumber;
    private String profileProcStatus;
    private String profileProcStatusMsg;
    private String respCodeMessage;
    private Timestamp respDateTime;
    /**
     * A long, zero by default; nothing here increments or checks it.
     */
    private long retryTrace;
    private int status;
    private String txRefNum;
    private WEBUser webUser;

    public CreditCardTransaction() {
        this(-1);
    }

    /**
     * Passes the ID to the parent and then resets every field.
     */
    public CreditCardTransaction(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(int approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public ARTransaction getArtransaction() {
        return artransaction;
    }

    public void setArtransaction(ARTransaction artransaction) {
        this.artransaction = artransaction;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public CustomerLink getBillToCustomerLink() {
        return billToCustomerLink;
    }

    public void setBillToCustomerLink(CustomerLink billToCustomerLink) {
        this.billToCustomerLink = billToCustomerLink;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public Timestamp getLastExportTimestamp() {
        return lastExportTimestamp;
    }

    public void setLastExportTimestamp(Timestamp lastExportTimestamp) {
        this.lastExportTimestamp = lastExportTimestamp;
    }

    public String getMerchantID() {
        return merchantID;
    }

    /**
     * Takes the text as given, so a null can replace the empty default.
     */
    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    /**
     * Stores the number as its decimal text, so 1234 becomes "1234" and -5 becomes "-5"; both
     * overloads write the same field.
     */
    public void setMerchantID(long merchantID) {
        this.merchantID = String.valueOf(merchantID);
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public String getProcStatusMessage() {
        return procStatusMessage;
    }

    public void setProcStatusMessage(String procStatusMessage) {
        this.procStatusMessage = procStatusMessage;
    }

    public String getProfileNumber() {
        return profileNumber;
    }

    public void setProfileNumber(String profileNumber) {
        this.profileNumber = profileNumber;
    }

    public String getProfileProcStatus() {
        return profileProcStatus;
    }

    public void setProfileProcStatus(String profileProcStatus) {
        this.profileProcStatus = profileProcStatus;
    }

    public String getProfileProcStatusMsg() {
        return profileProcStatusMsg;
    }

    public void setProfileProcStatusMsg(String profileProcStatusMsg) {
        this.profileProcStatusMsg = profileProcStatusMsg;
    }

    public String getRespCodeMessage() {
        return respCodeMessage;
    }

    public void setRespCodeMessage(String respCodeMessage) {
        this.respCodeMessage = respCodeMessage;
    }

    public Timestamp getRespDateTime() {
        return respDateTime;
    }

    public void setRespDateTime(Timestamp respDateTime) {
        this.respDateTime = respDateTime;
    }

    public long getRetryTrace() {
        return retryTrace;
    }

    public void setRetryTrace(long retryTrace) {
        this.retryTrace = retryTrace;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTxRefNum() {
        return txRefNum;
    }

    public void setTxRefNum(String txRefNum) {
        this.txRefNum = txRefNum;
    }

    public WEBUser getWebUser() {
        return webUser;
    }

    public void setWebUser(WEBUser webUser) {
        this.webUser = webUser;
    }

    /**
     * Public: calling it on a filled record wipes the reply fields, links and amount alike.
     */
    public void fillDefaultValues() {
        amount = 0;
        approvalStatus = 0;
        artransaction = null;
        authorizationCode = "";
        billToCustomerLink = null;
        businessUnit = null;
        cardBrand = "";
        creationDate = null;
        customer = null;
        invoiceHeader = null;
        lastExportTimestamp = null;
        merchantID = "";
        origin = 0;
        procStatusMessage = "";
        profileNumber = "";
        profileProcStatus = "";
        profileProcStatusMsg = "";
        respCodeMessage = "";
        respDateTime = null;
        retryTrace = 0;
        status = 0;
        txRefNum = "";
        webUser = null;
    }
}
