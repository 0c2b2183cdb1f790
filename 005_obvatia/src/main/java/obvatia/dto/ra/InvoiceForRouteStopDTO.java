/*
 * Links an invoice line to a route control, a stop, an invoice header and wearer, wearer
 * employment and wearer inventory records, together with a line number. Only setters exist, so it
 * is built in code and written out by Jackson.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class InvoiceForRouteStopDTO implements Serializable {

    private long routeControlId;
    private long stopId;
    private long invoiceHeaderId;
    private long wearerId;
    private long wearerEmploymentId;
    private long wearerInventoryId;
    private long invoiceLineId;
    /**
     * linenumber is all lowercase, while InvoiceLineDTO uses lineNumber. JSON keys follow each
     * field's spelling, so the two do not match by name.
     */
    private long linenumber;

    public void setRouteControlId(long routeControlId) {
        this.routeControlId = routeControlId;
    }

    public void setStopId(long stopId) {
        this.stopId = stopId;
    }

    public void setInvoiceHeaderId(long invoiceHeaderId) {
        this.invoiceHeaderId = invoiceHeaderId;
    }

    public void setWearerId(long wearerId) {
        this.wearerId = wearerId;
    }

    public void setWearerEmploymentId(long wearerEmploymentId) {
        this.wearerEmploymentId = wearerEmploymentId;
    }

    public void setWearerInventoryId(long wearerInventoryId) {
        this.wearerInventoryId = wearerInventoryId;
    }

    public void setInvoiceLineId(long invoiceLineId) {
        this.invoiceLineId = invoiceLineId;
    }

    public void setLinenumber(long linenumber) {
        this.linenumber = linenumber;
    }
}
