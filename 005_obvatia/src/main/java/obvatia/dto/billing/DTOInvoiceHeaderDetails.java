/*
 * Holds an invoice header's pocket status, settlement status and invoice number, all zeroed by
 * fillDefaultValues before the constructor stores the invoice number.
 */
package obvatia.dto.billing;

import obvatia.bl.PersistentObject;

public class DTOInvoiceHeaderDetails extends PersistentObject {
    private long pocketStatus;
    private int settlementStatus;
    private long invoiceNumber;

    public long getPocketStatus() {
        return pocketStatus;
    }

    public void setPocketStatus(long pocketStatus) {
        this.pocketStatus = pocketStatus;
    }

    public int getSettlementStatus() {
        return settlementStatus;
    }

    public void setSettlementStatus(int settlementStatus) {
        this.settlementStatus = settlementStatus;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    /**
     * Public, so it can be called later; doing so also sets invoiceNumber back to 0, and there is
     * no setter to restore it.
     */
    public void fillDefaultValues() {
        pocketStatus = 0;
        settlementStatus = 0;
        invoiceNumber = 0;
    }

    public DTOInvoiceHeaderDetails() {
        // ID -1 and invoice number 0.
        this(-1, 0);
    }

    public DTOInvoiceHeaderDetails(long id, long invoiceNumber) {
        super(id);
        // Has to run before the assignment below, or it would wipe the invoice number just passed
        // in.
        fillDefaultValues();
        this.invoiceNumber = invoiceNumber;
    }
}
