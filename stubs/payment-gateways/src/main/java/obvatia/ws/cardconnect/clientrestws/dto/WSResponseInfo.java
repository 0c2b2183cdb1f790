/*
 * Stand-in for the CardConnect client's answer to an authorization; called members only.
 */
package obvatia.ws.cardconnect.clientrestws.dto;

public class WSResponseInfo {
    protected int approvalStatus;
    protected double amount;
    protected String retref;
    protected long merchantId;
    protected String account;
    protected String responseMessage;

    public int getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(int value) {
        this.approvalStatus = value;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double value) {
        this.amount = value;
    }

    public String getRetref() {
        return retref;
    }

    public long getMerchantId() {
        return merchantId;
    }

    public String getAccount() {
        return account;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String value) {
        this.responseMessage = value;
    }
}
