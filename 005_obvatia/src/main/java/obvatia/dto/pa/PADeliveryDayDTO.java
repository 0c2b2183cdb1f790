/*
 * Describes one delivery day with a colour string and packed and parked percentages. Only
 * deliveryDate has a getter, so it is the one value code can read back, while Jackson writes all
 * four fields directly.
 */
package obvatia.dto.pa;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PADeliveryDayDTO implements Serializable {

    private long deliveryDate;
    private String dayColor;
    private int packedPercent;
    private int parkedPercent;

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public void setDayColor(String dayColor) {
        this.dayColor = dayColor;
    }

    public void setPackedPercent(int packedPercent) {
        this.packedPercent = packedPercent;
    }

    public void setParkedPercent(int parkedPercent) {
        this.parkedPercent = parkedPercent;
    }
}
