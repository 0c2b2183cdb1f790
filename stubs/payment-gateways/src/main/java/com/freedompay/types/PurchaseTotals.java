/*
 * Stand-in for the FreedomPay Freeway web service binding type PurchaseTotals (generated client
 * code, not available here); called members only.
 */
package com.freedompay.types;

public class PurchaseTotals {
    protected String chargeAmount;
    protected String taxTotal;
    protected String dutyTotal;
    protected String freightTotal;

    public void setChargeAmount(String value) {
        this.chargeAmount = value;
    }

    public void setTaxTotal(String value) {
        this.taxTotal = value;
    }

    public void setDutyTotal(String value) {
        this.dutyTotal = value;
    }

    public void setFreightTotal(String value) {
        this.freightTotal = value;
    }
}
