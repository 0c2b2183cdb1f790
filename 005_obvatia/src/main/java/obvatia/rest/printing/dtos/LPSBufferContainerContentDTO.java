/*
 * Carries a container ID with BU and WS codes; Jackson sets the private fields directly through
 * field visibility ANY, and a missing ID reads 0.
 */
package obvatia.rest.printing.dtos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LPSBufferContainerContentDTO implements Serializable {

    private long containerID;
    private String buCode;
    private String wsCode;

    public long getContainerID() {
        return containerID;
    }

    public String getBuCode() {
        return buCode;
    }

    public String getWsCode() {
        return wsCode;
    }
}
