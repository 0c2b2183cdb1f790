/*
 * Describes one invoice line: its number, an original line number, a description, billed quantity,
 * unit, tax rate, price and amount. It has getters only, so its fields can be filled only by
 * Jackson through field visibility.
 */
package obvatia.dto.ws.taxhu;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOInvoiceLineRequest implements Serializable {

    private long lineNumber;
    private long originalLineNumber;
    private String description;
    private double billedQty;
    private String registrationUnit;
    private double taxRate;
    private double price;
    /**
     * Stored as read, not computed here from billedQty and price.
     */
    private double amount;

    public long getLineNumber() {
        return lineNumber;
    }

    public long getOriginalLineNumber() {
        return originalLineNumber;
    }

    public String getDescription() {
        return description;
    }

    public double getBilledQty() {
        return billedQty;
    }

    public String getRegistrationUnit() {
        return registrationUnit;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public double getPrice() {
        return price;
    }

    public double getAmount() {
        return amount;
    }
}
