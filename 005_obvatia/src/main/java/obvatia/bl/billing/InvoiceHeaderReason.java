/*
 * Persistent holder for the credit reason code of an invoice header. The constructors pass the id
 * to the superclass, and fillDefaultValues clears the code to null.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;

public class InvoiceHeaderReason extends PersistentObject {
    private ReasonCode creditReasonCode;

    public InvoiceHeaderReason() {
        this(-1);
    }

    public InvoiceHeaderReason(long id) {
        super(id);
        fillDefaultValues();
    }

    public ReasonCode getCreditReasonCode() {
        return creditReasonCode;
    }

    public void setCreditReasonCode(ReasonCode creditReasonCode) {
        this.creditReasonCode = creditReasonCode;
    }

    public void fillDefaultValues() {
        creditReasonCode = null;
    }
}
