/*
 * Immutable pair of a tax group code and a flag saying whether state tax is suppressed for it.
 * Values are set only by the constructor, and there are no setters.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOSuppressStateTaxForTaxGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private String taxGroupCode;
    private boolean suppressStateTax;

    public String getTaxGroupCode() {
        return taxGroupCode;
    }

    public boolean isSuppressStateTax() {
        return suppressStateTax;
    }

    /**
     * Returns the same flag as isSuppressStateTax, so either accessor name works.
     */
    public boolean getSuppressStateTax() {
        return suppressStateTax;
    }

    public DTOSuppressStateTaxForTaxGroup(String taxGroupCode, boolean suppressStateTax) {
        this.taxGroupCode = taxGroupCode;
        this.suppressStateTax = suppressStateTax;
    }
}
