/*
 * Stand-in for the FreedomPay Freeway web service binding type InvoiceHeader (generated client
 * code, not available here); called members only.
 */
package com.freedompay.types;

public class InvoiceHeader {
    protected String invoiceNumber;
    protected String purchaserCode;

    public void setInvoiceNumber(String value) {
        this.invoiceNumber = value;
    }

    public void setPurchaserCode(String value) {
        this.purchaserCode = value;
    }
}
