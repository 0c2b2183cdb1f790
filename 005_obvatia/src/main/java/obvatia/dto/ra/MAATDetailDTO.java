/*
 * Flat record of two ids, an attribute string and an int access level, filled through setters and
 * serialized by Jackson from the private fields because field visibility is ANY.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * One attribute of a mobile app access template and the access it gives.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MAATDetailDTO implements Serializable {

    private long id;
    /**
     * Holds the id of the header row this detail belongs to; MobileDeviceDataDTO ships these rows
     * in a list beside its list of MAATHeaderDTO.
     */
    private long headerID;
    private String attribute;
    private int accessLevel;

    public void setId(long id) {
        this.id = id;
    }

    public void setHeaderID(long headerID) {
        this.headerID = headerID;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }
}
