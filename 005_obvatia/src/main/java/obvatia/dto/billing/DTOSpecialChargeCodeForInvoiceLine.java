/*
 * Pairs an invoice header ID and line ID with a special charge code string, as a plain mutable
 * bean.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOSpecialChargeCodeForInvoiceLine implements Serializable {
    /**
     * Fixed at 1L so serialized copies stay readable across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private long invoiceHeaderID;
    private long invoiceLineID;
    /**
     * Null until set; the setter accepts null or empty strings without checking.
     */
    private String specialChargeCode;

    /**
     * Leaves both IDs at 0 and the code null.
     */
    public DTOSpecialChargeCodeForInvoiceLine() {
    }

    public long getInvoiceHeaderID() {
        return invoiceHeaderID;
    }

    public void setInvoiceHeaderID(long invoiceHeaderID) {
        this.invoiceHeaderID = invoiceHeaderID;
    }

    public long getInvoiceLineID() {
        return invoiceLineID;
    }

    public void setInvoiceLineID(long invoiceLineID) {
        this.invoiceLineID = invoiceLineID;
    }

    public String getSpecialChargeCode() {
        return specialChargeCode;
    }

    public void setSpecialChargeCode(String specialChargeCode) {
        this.specialChargeCode = specialChargeCode;
    }
}
