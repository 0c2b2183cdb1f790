/*
 * Carries a text message tied to an int invoice line type and, once it is set, an invoice header
 * id.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoicePriceIncreaseMessage extends PersistentObject {
    private long invoiceHeaderId;
    private int invoiceLineType;
    private String message;

    public void setInvoiceHeaderId(long invoiceHeaderId) {
        this.invoiceHeaderId = invoiceHeaderId;
    }

    public int getInvoiceLineType() {
        return invoiceLineType;
    }

    public String getMessage() {
        return message;
    }

    public void fillDefaultValues() {
        invoiceHeaderId = 0;
        invoiceLineType = 0;
        message = "";
    }

    /**
     * The defaults are filled first and then overwritten by the arguments, so the message becomes
     * whatever is passed, null included. invoiceHeaderId stays 0 until setInvoiceHeaderId is
     * called.
     */
    public InvoicePriceIncreaseMessage(long id, int invoiceLineType, String message) {
        super(id);
        fillDefaultValues();
        this.invoiceLineType = invoiceLineType;
        this.message = message;
    }
}
