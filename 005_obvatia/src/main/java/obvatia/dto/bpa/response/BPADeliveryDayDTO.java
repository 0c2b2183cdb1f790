/*
 * One delivery day entry: a delivery date held as a long, a percentage int and a day color string.
 * It has setters only. Jackson still serializes the private fields directly through field
 * visibility ANY.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPADeliveryDayDTO implements Serializable {

    private long deliveryDate;
    private int percentage;
    private String dayColor;

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public void setDayColor(String dayColor) {
        this.dayColor = dayColor;
    }
}
