/*
 * Lookup entry for a finishing method: numeric ID, code and description. Setters fill it, and it
 * is serialized from the fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class FinishingMethodDTO implements Serializable {

    /**
     * The ID is a primitive long, so a record whose ID was never set serializes with id 0.
     */
    private long id;
    private String finishingMethodCode;
    private String finishingMethodDescription;

    public void setId(long id) {
        this.id = id;
    }

    public void setFinishingMethodCode(String finishingMethodCode) {
        this.finishingMethodCode = finishingMethodCode;
    }

    public void setFinishingMethodDescription(String finishingMethodDescription) {
        this.finishingMethodDescription = finishingMethodDescription;
    }
}
