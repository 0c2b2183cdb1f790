/*
 * One per-day delivery entry for a consumption-point product: day id, quantity, delivery frequency
 * and plpd id. It has setters only, and Jackson reads the private fields through field visibility
 * ANY.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ConsumpPointProdDelDTO implements Serializable {

    private int day_id;
    private int quantity;

    private int deliveryFrequency;
    private long plpd_id;
    public void setDay_id(int day_id) {
        this.day_id = day_id;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setDeliveryFrequency(int deliveryFrequency) {
        this.deliveryFrequency = deliveryFrequency;
    }

    public void setPlpd_id(long plpd_id) {
        this.plpd_id = plpd_id;
    }
}
