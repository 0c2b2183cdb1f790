/*
 * Stand-in for the FreedomPay Freeway web service binding type CCAuthService (generated client
 * code, not available here); called members only.
 */
package com.freedompay.types;

public class CCAuthService {
    protected String run;
    protected String transType;
    protected String recurring;
    protected String commerceIndicator;

    public void setRun(String value) {
        this.run = value;
    }

    public void setTransType(String value) {
        this.transType = value;
    }

    public void setRecurring(String value) {
        this.recurring = value;
    }

    public void setCommerceIndicator(String value) {
        this.commerceIndicator = value;
    }
}
