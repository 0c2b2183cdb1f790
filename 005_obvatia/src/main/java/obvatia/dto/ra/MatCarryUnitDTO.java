/*
 * One carry unit record with container ids, primary and secondary id codes, a status, a route id
 * and a usage code. Jackson serializes every private field because field visibility is ANY. Only
 * the content text and the container id have getters for Java callers.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MatCarryUnitDTO implements Serializable {

    private long containerID;
    private long containerTypeID;
    private String idCode;
    private String secondaryIdCode;
    private int status;
    private long routeID;
    /**
     * A single String, not a collection, so any list it describes is encoded as text by whoever
     * sets it and must be parsed by whoever reads it.
     */
    private String matCarryUnitContentList;
    private int usage;

    public void setContainerID(long containerID) {
        this.containerID = containerID;
    }

    public void setContainerTypeID(long containerTypeID) {
        this.containerTypeID = containerTypeID;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public void setSecondaryIdCode(String secondaryIdCode) {
        this.secondaryIdCode = secondaryIdCode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

    public String getMatCarryUnitContentList() {
        return matCarryUnitContentList;
    }

    public void setMatCarryUnitContentList(String matCarryUnitContentList) {
        this.matCarryUnitContentList = matCarryUnitContentList;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public long getContainerID() {
        return containerID;
    }
}
