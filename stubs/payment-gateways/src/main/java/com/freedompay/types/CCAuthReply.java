/*
 * Stand-in for the FreedomPay Freeway web service binding type CCAuthReply (generated client code,
 * not available here); called members only.
 */
package com.freedompay.types;

import java.math.BigInteger;

public class CCAuthReply {
    protected String authorizationCode;
    protected String authorizedDateTime;
    protected String requestDateTime;
    protected String amount;
    protected BigInteger reasonCode;

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getAuthorizedDateTime() {
        return authorizedDateTime;
    }

    public String getRequestDateTime() {
        return requestDateTime;
    }

    public String getAmount() {
        return amount;
    }

    public BigInteger getReasonCode() {
        return reasonCode;
    }
}
