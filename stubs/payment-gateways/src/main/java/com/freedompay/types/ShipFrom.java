/*
 * Stand-in for the FreedomPay Freeway web service binding type ShipFrom (generated client code, not
 * available here); called members only.
 */
package com.freedompay.types;

public class ShipFrom {
    protected String postalCode;

    public void setPostalCode(String value) {
        this.postalCode = value;
    }
}
