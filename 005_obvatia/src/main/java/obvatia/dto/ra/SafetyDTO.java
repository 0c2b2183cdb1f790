/*
 * Carries one safety check item, its code, description and two flags, as setter-only data that
 * Jackson reads through the private fields. Flags that are never set stay false.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SafetyDTO implements Serializable {

    private String safetycode;
    private String description;
    private boolean ok;
    private boolean maintenance;

    public void setSafetycode(String safetycode) {
        this.safetycode = safetycode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }
}
