/*
 * Stand-in for the FreedomPay Freeway web service binding type BillTo (generated client code, not
 * available here); called members only.
 */
package com.freedompay.types;

public class BillTo {
    protected String customerID;
    protected String postalCode;

    public void setCustomerID(String value) {
        this.customerID = value;
    }

    public void setPostalCode(String value) {
        this.postalCode = value;
    }
}
