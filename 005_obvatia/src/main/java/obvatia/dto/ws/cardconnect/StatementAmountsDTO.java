/*
 * Carries the amounts of one invoice for a statement, the amount to pay, a finance charge and a
 * not-sufficient-funds amount, keyed by invoice header ID and invoice number.
 */
package obvatia.dto.ws.cardconnect;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StatementAmountsDTO implements Serializable {

    private long invoiceHeaderID;
    private long invoiceNumber;
    /**
     * Set on its own; this class does not add the finance charge or the insufficient-funds amount
     * to it.
     */
    private double payThisAmount;
    private double financeChargeAmount;
    private double notSufficientFundsAmount;

    public void setInvoiceHeaderID(long invoiceHeaderID) {
        this.invoiceHeaderID = invoiceHeaderID;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public void setFinanceChargeAmount(double financeChargeAmount) {
        this.financeChargeAmount = financeChargeAmount;
    }

    public void setNotSufficientFundsAmount(double notSufficientFundsAmount) {
        this.notSufficientFundsAmount = notSufficientFundsAmount;
    }
}
