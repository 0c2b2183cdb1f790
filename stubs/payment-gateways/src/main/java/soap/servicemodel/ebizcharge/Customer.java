/*
 * Stand-in for the eBizCharge SOAP service binding type Customer (generated client code, not
 * available here); called members only.
 */
package soap.servicemodel.ebizcharge;

public class Customer {
    protected String customerId;
    protected String companyName;
    protected String customerInternalId;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String value) {
        this.customerId = value;
    }

    public void setCompanyName(String value) {
        this.companyName = value;
    }

    public String getCustomerInternalId() {
        return customerInternalId;
    }

    public void setCustomerInternalId(String value) {
        this.customerInternalId = value;
    }
}
