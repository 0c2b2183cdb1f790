/*
 * Stand-in for the FreedomPay Freeway web service binding type TokenCreateReply (generated client
 * code, not available here); called members only.
 */
package com.freedompay.types;

import java.math.BigInteger;

public class TokenCreateReply {
    protected String requestDateTime;
    protected BigInteger reasonCode;

    public String getRequestDateTime() {
        return requestDateTime;
    }

    public BigInteger getReasonCode() {
        return reasonCode;
    }
}
