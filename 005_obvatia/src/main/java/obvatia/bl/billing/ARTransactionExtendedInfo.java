/*
 * Carries extra names and numbers for the deliver-to side of an AR transaction: chain code and
 * name, common customer name and number, and master account name and number. The three-argument
 * constructor decides whether fillDefaultValues runs. The other two constructors reach it with
 * true, so only a caller that passes false skips the defaults.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class ARTransactionExtendedInfo extends PersistentObject {
    private String delToChainCode;
    private String delToChainName;
    private String delToCommonCustomerName;
    private long delToCommonCustomerNumber;
    private String delToMasterAccountName;
    private long delToMasterAccountNumber;

    public ARTransactionExtendedInfo() {
        this(-1);
    }

    public ARTransactionExtendedInfo(long id) {
        this(id, true);
    }

    /**
     * With useFillDefault false, the fields keep Java's own defaults, so the four Strings are null
     * rather than "" and the two numbers are 0; getters may then return null.
     */
    public ARTransactionExtendedInfo(long id, boolean useFillDefault) {
        super(id);
        if (useFillDefault) {
            fillDefaultValues();
        }
    }

    public String getDelToChainCode() {
        return delToChainCode;
    }

    public void setDelToChainCode(String delToChainCode) {
        this.delToChainCode = delToChainCode;
    }

    public String getDelToChainName() {
        return delToChainName;
    }

    public void setDelToChainName(String delToChainName) {
        this.delToChainName = delToChainName;
    }

    public String getDelToCommonCustomerName() {
        return delToCommonCustomerName;
    }

    public void setDelToCommonCustomerName(String delToCommonCustomerName) {
        this.delToCommonCustomerName = delToCommonCustomerName;
    }

    public long getDelToCommonCustomerNumber() {
        return delToCommonCustomerNumber;
    }

    public void setDelToCommonCustomerNumber(long delToCommonCustomerNumber) {
        this.delToCommonCustomerNumber = delToCommonCustomerNumber;
    }

    public String getDelToMasterAccountName() {
        return delToMasterAccountName;
    }

    public void setDelToMasterAccountName(String delToMasterAccountName) {
        this.delToMasterAccountName = delToMasterAccountName;
    }

    public long getDelToMasterAccountNumber() {
        return delToMasterAccountNumber;
    }

    public void setDelToMasterAccountNumber(long delToMasterAccountNumber) {
        this.delToMasterAccountNumber = delToMasterAccountNumber;
    }

    /**
     * Sets the Strings to "" rather than null, so code reading a defaulted object needs no null
     * check; both numbers start at 0.
     */
    public void fillDefaultValues() {
        delToChainCode = "";
        delToChainName = "";
        delToCommonCustomerName = "";
        delToCommonCustomerNumber = 0;
        delToMasterAccountName = "";
        delToMasterAccountNumber = 0;
    }
}
