/*
 * Wraps a customer credit card and a status message, both given to the constructor, with a masked
 * account number and an amount that are set afterwards.
 */
package obvatia.dto.ws.freedompay;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.bl.customer.CustomerCreditCard;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ResponseDTO implements Serializable {

    /**
     * Holds the account number only in whatever masked form the caller supplies; nothing here
     * masks it.
     */
    private String accountNumberMasked;
    private double amount;
    private String procStatusMessage;
    private CustomerCreditCard customerCreditCard;

    public String getAccountNumberMasked() {
        return accountNumberMasked;
    }

    public void setAccountNumberMasked(String accountNumberMasked) {
        this.accountNumberMasked = accountNumberMasked;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getProcStatusMessage() {
        return procStatusMessage;
    }

    public CustomerCreditCard getCustomerCreditCard() {
        return customerCreditCard;
    }

    /**
     * The only constructor; procStatusMessage has no setter, so the message passed here stays for
     * the object's life.
     */
    public ResponseDTO(CustomerCreditCard customerCreditCard, String procStatusMessage) {
        this.customerCreditCard = customerCreditCard;
        this.procStatusMessage = procStatusMessage;
    }
}
