/*
 * Stand-in for the FreedomPay Freeway web service binding type Item (generated client code, not
 * available here); called members only.
 */
package com.freedompay.types;

public class Item {
    protected String productCode;
    protected String productDescription;
    protected String quantity;
    protected String unitPrice;
    protected String totalAmount;

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }
}
