/*
 * Stand-in for the tax web service's generated binding type LineType (invoice data schema, not
 * available here); called members only.
 */
package obvatia.ws.taxhu.types;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Only quantity, unit price and line amounts can be read back here; a generated binding class has
 * a getter for every property.
 */
public class LineType {
    protected BigInteger lineNumber;
    protected LineModificationReferenceType lineModificationReference;
    protected String lineDescription;
    protected BigDecimal quantity;
    protected BigDecimal unitPrice;
    protected LineAmountsNormalType lineAmountsNormal;
    protected String unitOfMeasure;

    public void setLineNumber(BigInteger value) {
        this.lineNumber = value;
    }

    public void setLineModificationReference(LineModificationReferenceType value) {
        this.lineModificationReference = value;
    }

    public void setLineDescription(String value) {
        this.lineDescription = value;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal value) {
        this.unitPrice = value;
    }

    public LineAmountsNormalType getLineAmountsNormal() {
        return lineAmountsNormal;
    }

    public void setLineAmountsNormal(LineAmountsNormalType value) {
        this.lineAmountsNormal = value;
    }

    public void setUnitOfMeasure(String value) {
        this.unitOfMeasure = value;
    }
}
