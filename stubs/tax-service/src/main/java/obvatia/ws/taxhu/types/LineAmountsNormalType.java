/*
 * Stand-in for the tax web service's generated binding type LineAmountsNormalType (invoice data
 * schema, not available here); called members only.
 */
package obvatia.ws.taxhu.types;

import java.math.BigDecimal;

public class LineAmountsNormalType {
    protected VatRateType lineVatRate;
    protected BigDecimal lineNetAmount;

    public void setLineVatRate(VatRateType value) {
        this.lineVatRate = value;
    }

    public void setLineNetAmount(BigDecimal value) {
        this.lineNetAmount = value;
    }
}
