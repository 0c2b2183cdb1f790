/*
 * Carries the data for one log entry: a transaction ID, a function name, the bill-to customer
 * number and a user name, each with a getter and setter.
 */
package obvatia.dto.ws.freedompay;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LoggingDataDTO implements Serializable {

    private long transactionID;
    private String function;
    /**
     * A customer number, not a customer ID; BillToCustomerDTO in this package keeps the two as
     * separate fields.
     */
    private long billToCustomerNumber;
    private String username;

    public void setTransactionID(long transactionID) {
        this.transactionID = transactionID;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public void setBillToCustomerNumber(long billToCustomerNumber) {
        this.billToCustomerNumber = billToCustomerNumber;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getTransactionID() {
        return transactionID;
    }

    public String getFunction() {
        return function;
    }

    public long getBillToCustomerNumber() {
        return billToCustomerNumber;
    }

    public String getUsername() {
        return username;
    }
}
