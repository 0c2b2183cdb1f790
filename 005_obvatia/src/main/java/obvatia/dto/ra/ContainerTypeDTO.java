/*
 * Pairs a container type ID with its description. Both values are set only through setters.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContainerTypeDTO implements Serializable {

    private long iD;
    private String description;

    public void setID(long iD) {
        this.iD = iD;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
