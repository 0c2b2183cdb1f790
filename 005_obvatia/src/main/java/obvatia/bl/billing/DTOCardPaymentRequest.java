/*
 * Bundles one card payment request: the customer and web user as plain IDs plus a user name, a
 * list of AR transactions, the paid amount and surcharge, a pay-by type, an open-credits setting,
 * a remark and a web portal context path. It holds data only and runs no checks, so fields are
 * null or zero until set.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.List;

public class DTOCardPaymentRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Java serialisation of the request also writes this list and its elements, so both must be
     * serialisable. The setter keeps the caller's list rather than a copy.
     */
    private List<ARTransaction> arTransactions;
    /**
     * A plain ID rather than a linked object, as is webUserID, so no customer or web user data
     * travels with the request.
     */
    private long customerID;
    private double paidAmount;
    private String payByType;
    /**
     * An int, not a boolean, so values other than 0 and 1 can be stored.
     */
    private int processOpenCredits;
    private String remark;
    private double surcharge;
    private String webPortalAppContextPath;
    private long webUserID;
    private String webUserName;

    public DTOCardPaymentRequest() {
    }

    public List<ARTransaction> getArTransactions() {
        return arTransactions;
    }

    public void setArTransactions(List<ARTransaction> arTransactions) {
        this.arTransactions = arTransactions;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public String getPayByType() {
        return payByType;
    }

    public void setPayByType(String payByType) {
        this.payByType = payByType;
    }

    public int getProcessOpenCredits() {
        return processOpenCredits;
    }

    public void setProcessOpenCredits(int processOpenCredits) {
        this.processOpenCredits = processOpenCredits;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public double getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(double surcharge) {
        this.surcharge = surcharge;
    }

    public String getWebPortalAppContextPath() {
        return webPortalAppContextPath;
    }

    public void setWebPortalAppContextPath(String webPortalAppContextPath) {
        this.webPortalAppContextPath = webPortalAppContextPath;
    }

    public long getWebUserID() {
        return webUserID;
    }

    public void setWebUserID(long webUserID) {
        this.webUserID = webUserID;
    }

    public String getWebUserName() {
        return webUserName;
    }

    public void setWebUserName(String webUserName) {
        this.webUserName = webUserName;
    }
}
