/*
 * Stand-in for the FreedomPay Freeway web service binding type TokenCreateService (generated client
 * code, not available here); called members only.
 */
package com.freedompay.types;

public class TokenCreateService {
    protected String run;
    protected String type;

    public void setRun(String value) {
        this.run = value;
    }

    public void setType(String value) {
        this.type = value;
    }
}
