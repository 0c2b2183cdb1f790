/*
 * Stand-in for the FreedomPay Freeway web service binding type TokenInformation (generated client
 * code, not available here); called members only.
 */
package com.freedompay.types;

public class TokenInformation {
    protected String token;
    protected String cardExpirationMonth;
    protected String cardExpirationYear;
    protected String tokenExpiration;
    protected String accountNumberMasked;
    protected String newToken;

    public String getToken() {
        return token;
    }

    public String getCardExpirationMonth() {
        return cardExpirationMonth;
    }

    public String getCardExpirationYear() {
        return cardExpirationYear;
    }

    public String getTokenExpiration() {
        return tokenExpiration;
    }

    public String getAccountNumberMasked() {
        return accountNumberMasked;
    }

    public String getNewToken() {
        return newToken;
    }
}
