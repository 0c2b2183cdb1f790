/*
 * Stand-in for the FreedomPay Freeway web service binding type Card (generated client code, not
 * available here); called members only.
 */
package com.freedompay.types;

public class Card {
    protected String cardType;
    protected String accountNumber;

    public void setCardType(String value) {
        this.cardType = value;
    }

    public void setAccountNumber(String value) {
        this.accountNumber = value;
    }
}
