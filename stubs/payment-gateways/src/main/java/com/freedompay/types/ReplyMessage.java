/*
 * Stand-in for the FreedomPay Freeway web service binding type ReplyMessage (generated client code,
 * not available here); called members only.
 */
package com.freedompay.types;

import java.math.BigInteger;

/**
 * Only decision and reason code can be set here, so every other getter, the nested replies and
 * field lists included, always returns null.
 */
public class ReplyMessage {
    protected String decision;
    protected BigInteger reasonCode;
    protected String requestID;
    protected CCAuthReply ccAuthReply;
    protected TokenCreateReply tokenCreateReply;
    protected TokenInformation tokenInformation;
    protected ArrayOfInvalidField invalidFields;
    protected ArrayOfMissingField missingFields;

    public String getDecision() {
        return decision;
    }

    public void setDecision(String value) {
        this.decision = value;
    }

    public BigInteger getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(BigInteger value) {
        this.reasonCode = value;
    }

    public String getRequestID() {
        return requestID;
    }

    public CCAuthReply getCcAuthReply() {
        return ccAuthReply;
    }

    public TokenCreateReply getTokenCreateReply() {
        return tokenCreateReply;
    }

    public TokenInformation getTokenInformation() {
        return tokenInformation;
    }

    public ArrayOfInvalidField getInvalidFields() {
        return invalidFields;
    }

    public ArrayOfMissingField getMissingFields() {
        return missingFields;
    }
}
