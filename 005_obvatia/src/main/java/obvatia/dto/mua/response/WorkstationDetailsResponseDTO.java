/*
 * Carries a workstation's code together with the workstation, buID, plant and plant department ids
 * as a Serializable response. It has only setters, so callers fill it, and Jackson reads the
 * private fields directly because field visibility is ANY.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WorkstationDetailsResponseDTO implements Serializable {

    private String wsCode;
    private long wsID;
    private long buID;
    private long plantID;
    private long plantDepID;

    public void setWsCode(String wsCode) {
        this.wsCode = wsCode;
    }

    public void setWsID(long wsID) {
        this.wsID = wsID;
    }

    public void setBuID(long buID) {
        this.buID = buID;
    }

    public void setPlantID(long plantID) {
        this.plantID = plantID;
    }

    public void setPlantDepID(long plantDepID) {
        this.plantDepID = plantDepID;
    }
}
