package obvatia.bl.billing;

import java.io.Serializable;

public class DTOCustomerPaymentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accountNumber;
    private int cardExpiryMonth;
    private int cardExpiryYear;
    private String routingNumber;
    private String token;

    public DTOCustomerPaymentInfo() {
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setCardExpiryMonth(int cardExpiryMonth) {
        this.cardExpiryMonth = cardExpiryMonth;
    }

    public void setCardExpiryYear(int cardExpiryYear) {
        this.cardExpiryYear = cardExpiryYear;
    }

    public void setRoutingNumber(String routingNumber) {
        this.routingNumber = routingNumber;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
