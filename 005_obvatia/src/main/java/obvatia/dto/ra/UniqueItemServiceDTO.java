/*
 * Holds one unique service item as private fields with getter and setter pairs: its numeric id,
 * its primary ID string, the ids of its product, size, finishing method and customer, and an int
 * type. Jackson maps the fields directly, whatever their visibility.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/** A unique service item (a product of unique item service) at a customer of the route. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UniqueItemServiceDTO implements Serializable {

    /**
     * Numeric record id, kept apart from primaryID, which is the item's string identifier.
     */
    private long id;
    private String primaryID;
    private long product_id;
    private long size_id;
    private long finishingMethod_id;
    private long customer_id;
    /**
     * A bare int code; the class sets no allowed values and stores whatever the setter is given.
     */
    private int type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public long getProduct_id() {
        return product_id;
    }

    public void setProduct_id(long product_id) {
        this.product_id = product_id;
    }

    public long getSize_id() {
        return size_id;
    }

    public void setSize_id(long size_id) {
        this.size_id = size_id;
    }

    public long getFinishingMethod_id() {
        return finishingMethod_id;
    }

    public void setFinishingMethod_id(long finishingMethod_id) {
        this.finishingMethod_id = finishingMethod_id;
    }

    public long getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(long customer_id) {
        this.customer_id = customer_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
