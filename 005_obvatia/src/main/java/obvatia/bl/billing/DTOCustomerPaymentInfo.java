/*
 * Carries a customer's payment details as a serializable bean: an account number, a routing
 * number, a token, and a card expiry month and year. Each value is set and read through plain
 * accessors, with no checks or derived values.
 */
package obvatia.bl.billing;

import java.io.Serializable;

public class DTOCustomerPaymentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accountNumber;
    /**
     * Month and year are separate ints. The setters store any value, and an expiry that was never
     * set reads 0 for both.
     */
    private int cardExpiryMonth;
    private int cardExpiryYear;
    private String routingNumber;
    private String token;

    public DTOCustomerPaymentInfo() {
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public int getCardExpiryMonth() {
        return cardExpiryMonth;
    }

    public void setCardExpiryMonth(int cardExpiryMonth) {
        this.cardExpiryMonth = cardExpiryMonth;
    }

    public int getCardExpiryYear() {
        return cardExpiryYear;
    }

    public void setCardExpiryYear(int cardExpiryYear) {
        this.cardExpiryYear = cardExpiryYear;
    }

    public String getRoutingNumber() {
        return routingNumber;
    }

    public void setRoutingNumber(String routingNumber) {
        this.routingNumber = routingNumber;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
