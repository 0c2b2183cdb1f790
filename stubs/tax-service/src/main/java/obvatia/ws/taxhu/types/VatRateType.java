/*
 * Stand-in for the tax web service's generated binding type VatRateType (invoice data schema, not
 * available here); called members only.
 */
package obvatia.ws.taxhu.types;

import java.math.BigDecimal;

public class VatRateType {
    protected BigDecimal vatPercentage;

    public void setVatPercentage(BigDecimal value) {
        this.vatPercentage = value;
    }
}
