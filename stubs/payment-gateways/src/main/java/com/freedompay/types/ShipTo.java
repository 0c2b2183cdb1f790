/*
 * Stand-in for the FreedomPay Freeway web service binding type ShipTo (generated client code, not
 * available here); called members only.
 */
package com.freedompay.types;

public class ShipTo {
    protected String postalCode;
    protected String country;

    public void setPostalCode(String value) {
        this.postalCode = value;
    }

    public void setCountry(String value) {
        this.country = value;
    }
}
