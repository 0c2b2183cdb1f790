/*
 * Has the same shape as ContactCauseDTO but describes a resolution: ID, code, description and a
 * default flag. Setters fill it, and Jackson writes it from the private fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContactResolutionDTO implements Serializable {

    private boolean defaultValue;

    private long contactResolution_ID;
    private String code;
    private String description;

    public void setContactResolution_ID(long contactResolution_ID) {
        this.contactResolution_ID = contactResolution_ID;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * On output the JSON name of this flag comes from the field, defaultValue, because no getter
     * named after setDefault exists.
     */
    public void setDefault(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
}
