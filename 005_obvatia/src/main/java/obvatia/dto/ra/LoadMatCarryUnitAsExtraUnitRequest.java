/*
 * Request payload that adds an idCode and a routeControlID to what RAGeneralRequestDTO carries;
 * with no setters, Jackson fills these private fields directly, and a missing routeControlID stays
 * 0.
 */
package obvatia.dto.ra;

import obvatia.dto.ra.request.RAGeneralRequestDTO;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LoadMatCarryUnitAsExtraUnitRequest extends RAGeneralRequestDTO implements Serializable {

    private String idCode;
    private long routeControlID;

    public String getIdCode() {
        return idCode;
    }

    public long getRouteControlID() {
        return routeControlID;
    }
}
