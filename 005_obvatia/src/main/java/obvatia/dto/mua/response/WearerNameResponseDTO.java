/*
 * Carries only the wearer's full name. Jackson writes it from the field, as null if it was never
 * set.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WearerNameResponseDTO implements Serializable {

    private String wearerFullName;

    public void setWearerFullName(String wearerFullName) {
        this.wearerFullName = wearerFullName;
    }
}
