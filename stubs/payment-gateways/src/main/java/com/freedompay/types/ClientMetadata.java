/*
 * Stand-in for the FreedomPay Freeway web service binding type ClientMetadata (generated client
 * code, not available here); called members only.
 */
package com.freedompay.types;

public class ClientMetadata {
    protected String applicationName;
    protected String applicationVersion;

    public void setApplicationName(String value) {
        this.applicationName = value;
    }

    public void setApplicationVersion(String value) {
        this.applicationVersion = value;
    }
}
