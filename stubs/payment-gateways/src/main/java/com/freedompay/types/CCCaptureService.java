/*
 * Stand-in for the FreedomPay Freeway web service binding type CCCaptureService (generated client
 * code, not available here); called members only.
 */
package com.freedompay.types;

public class CCCaptureService {
    protected String run;

    public void setRun(String value) {
        this.run = value;
    }
}
