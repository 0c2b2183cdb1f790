/*
 * Holds one container's id, its active and inactive dates and a stay number, with a getter and
 * setter for each. Jackson can map the private fields directly.
 */
package obvatia.dto.tla;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAContainerDTO implements Serializable {

    private long containerID;
    /**
     * Both dates are mutable java.util.Date objects, and the getters return the stored object
     * itself, so a caller that changes it changes this object too.
     */
    private Date dateActive;
    private Date dateInactive;
    private int stayNr;

    public long getContainerID() {
        return containerID;
    }

    public void setContainerID(long containerID) {
        this.containerID = containerID;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public int getStayNr() {
        return stayNr;
    }

    public void setStayNr(int stayNr) {
        this.stayNr = stayNr;
    }
}
