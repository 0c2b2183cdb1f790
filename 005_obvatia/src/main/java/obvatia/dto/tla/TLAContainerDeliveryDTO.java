/*
 * Carries a per-article count pair, a total and a to-do figure, that TLARouteInfoDTO holds in a
 * list. Jackson reads and writes the private fields directly, so fields without getters still
 * appear in JSON.
 */
package obvatia.dto.tla;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAContainerDeliveryDTO implements Serializable {

    private String transportArticle;
    private long total;
    private long toDo;

    public void setTransportArticle(String transportArticle) {
        this.transportArticle = transportArticle;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setToDo(long toDo) {
        this.toDo = toDo;
    }
}
