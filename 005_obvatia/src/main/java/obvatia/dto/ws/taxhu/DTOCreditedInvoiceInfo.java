/*
 * Describes the credited invoice held by a DTOManageInvoiceRequest: header ID, number, invoice and
 * finalization dates and a credited value.
 */
package obvatia.dto.ws.taxhu;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOCreditedInvoiceInfo implements Serializable {

    private long invoiceHeaderID;
    private long invoiceNumber;
    /**
     * The setters store the caller's Date objects by reference, so later changes to those Dates
     * show here.
     */
    private Date invoiceDate;
    private Date finalizationDate;
    /**
     * An int rather than a boolean; this class gives its values no meaning.
     */
    private int credited;

    public void setInvoiceHeaderID(long invoiceHeaderID) {
        this.invoiceHeaderID = invoiceHeaderID;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public void setFinalizationDate(Date finalizationDate) {
        this.finalizationDate = finalizationDate;
    }

    public void setCredited(int credited) {
        this.credited = credited;
    }
}
