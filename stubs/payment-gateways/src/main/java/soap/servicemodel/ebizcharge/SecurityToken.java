/*
 * Stand-in for the eBizCharge SOAP service binding type SecurityToken (generated client code, not
 * available here); called members only.
 */
package soap.servicemodel.ebizcharge;

public class SecurityToken {
    protected String securityId;
    protected String userId;
    protected String password;

    public void setSecurityId(String value) {
        this.securityId = value;
    }

    public void setUserId(String value) {
        this.userId = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }
}
