/*
 * One line of a web portal payment session: an amount and a payment discount amount for a linked
 * AR transaction, a link back to its session, and the database flag. Construction runs
 * fillDefaultValues, giving zero amounts, null links and flag 'I'.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class WebPortalPaymentSessLine extends PersistentObject implements IPOChild {
    private double amount;
    private ARTransaction arTransation;
    private double paymentDiscountAmount;
    /**
     * Back link to the owning session. Nothing here keeps it in step with that session's line
     * list, so the two are set separately.
     */
    private WebPortalPaymentSession webPortalPaymentSession;
    private char dbFlag;

    public WebPortalPaymentSessLine() {
        this(-1);
    }

    public WebPortalPaymentSessLine(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public ARTransaction getArTransation() {
        return arTransation;
    }

    public void setArTransation(ARTransaction arTransation) {
        this.arTransation = arTransation;
    }

    public double getPaymentDiscountAmount() {
        return paymentDiscountAmount;
    }

    public void setPaymentDiscountAmount(double paymentDiscountAmount) {
        this.paymentDiscountAmount = paymentDiscountAmount;
    }

    public WebPortalPaymentSession getWebPortalPaymentSession() {
        return webPortalPaymentSession;
    }

    public void setWebPortalPaymentSession(WebPortalPaymentSession webPortalPaymentSession) {
        this.webPortalPaymentSession = webPortalPaymentSession;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public void fillDefaultValues() {
        amount = 0;
        arTransation = null;
        paymentDiscountAmount = 0;
        webPortalPaymentSession = null;
        dbFlag = 'I';
    }
}
