/*
 * Stand-in for the eBizCharge SOAP service binding type CustomerResponse (generated client code,
 * not available here); called members only.
 */
package soap.servicemodel.ebizcharge;

public class CustomerResponse {
    protected String error;
    protected int errorCode;
    protected String customerInternalId;

    public String getError() {
        return error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getCustomerInternalId() {
        return customerInternalId;
    }

    public void setCustomerInternalId(String value) {
        this.customerInternalId = value;
    }
}
