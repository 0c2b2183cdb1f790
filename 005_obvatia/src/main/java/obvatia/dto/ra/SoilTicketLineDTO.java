package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * A line of a soil ticket of a stop: the soiled quantity of a product and size counted.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SoilTicketLineDTO implements Serializable {

    /**
     * Fields without getters are still written, because Jackson reads them directly.
     */
    private long id;
    private long stopID;
    private long productID;
    private long sizeID;
    /**
     * quantity is a long with no range check, so nothing here rejects 0 or negative counts.
     */
    private long quantity;

    public void setId(long id) {
        this.id = id;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }
}
