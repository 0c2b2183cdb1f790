package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * A statement of a customer (an invoice header with statement lines) as the Route Assistant shows it.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StatementDTO implements Serializable {

    private long id;
    private long customerID;
    private long statementNumber;
    /**
     * statementDate is a long rather than a Date, so it is written as a plain number whatever the
     * mapper's date settings.
     */
    private long statementDate;
    private double amount;

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setStatementNumber(long statementNumber) {
        this.statementNumber = statementNumber;
    }

    public void setStatementDate(long statementDate) {
        this.statementDate = statementDate;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
