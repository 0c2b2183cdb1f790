/*
 * Web portal payment session holding a customer and web user, the total amount, an open credit
 * amount, a payment surcharge, a reference, a start timestamp, a lookup key and the list of
 * session lines. It holds data only. Construction runs fillDefaultValues, so a new session has
 * zeros, an empty reference, and null customer, user, lines and timestamp.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;

import java.sql.Timestamp;
import java.util.List;

public class WebPortalPaymentSession extends PersistentObject {
    private double amount;
    private Customer customer;
    private byte environment;
    /**
     * Stays null until setLines is called. The list is stored as given, and its lines' back links
     * to this session are not set here.
     */
    private List<WebPortalPaymentSessLine> lines;
    private double openCreditAmount;
    private double paymentSurcharge;
    private byte processOpenCredits;
    private String reference;
    private Timestamp startTimestamp;
    private long transactionLookupKey;
    private WEBUser webUser;

    public WebPortalPaymentSession() {
        this(-1);
    }

    public WebPortalPaymentSession(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public byte getEnvironment() {
        return environment;
    }

    public void setEnvironment(byte environment) {
        this.environment = environment;
    }

    public List<WebPortalPaymentSessLine> getLines() {
        return lines;
    }

    public void setLines(List<WebPortalPaymentSessLine> lines) {
        this.lines = lines;
    }

    public double getOpenCreditAmount() {
        return openCreditAmount;
    }

    public void setOpenCreditAmount(double openCreditAmount) {
        this.openCreditAmount = openCreditAmount;
    }

    public double getPaymentSurcharge() {
        return paymentSurcharge;
    }

    public void setPaymentSurcharge(double paymentSurcharge) {
        this.paymentSurcharge = paymentSurcharge;
    }

    public byte getProcessOpenCredits() {
        return processOpenCredits;
    }

    /**
     * Takes an int but stores a byte, so only -128 to 127 survive unchanged: 1 stays 1, while 200
     * wraps to -56 and 256 to 0. The getter returns the byte.
     */
    public void setProcessOpenCredits(int processOpenCredits) {
        this.processOpenCredits = (byte) processOpenCredits;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Timestamp getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Timestamp startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getTransactionLookupKey() {
        return transactionLookupKey;
    }

    public void setTransactionLookupKey(long transactionLookupKey) {
        this.transactionLookupKey = transactionLookupKey;
    }

    public WEBUser getWebUser() {
        return webUser;
    }

    public void setWebUser(WEBUser webUser) {
        this.webUser = webUser;
    }

    /**
     * Resets every field of this class, including customer, lines and webUser, so calling it on a
     * loaded session detaches all of them.
     */
    public void fillDefaultValues() {
        amount = 0;
        customer = null;
        environment = 0;
        lines = null;
        openCreditAmount = 0;
        paymentSurcharge = 0;
        processOpenCredits = 0;
        reference = "";
        startTimestamp = null;
        transactionLookupKey = 0;
        webUser = null;
    }
}
