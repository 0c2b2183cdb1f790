/*
 * Carries one contact cause record, made of an ID, a code, a description and a default flag.
 * Setters fill it, and Jackson reads and writes the private fields directly because field
 * visibility is ANY.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContactCauseDTO implements Serializable {

    private boolean defaultValue;

    private long contactCause_ID;
    private String code;
    private String description;

    public void setContactCause_ID(long contactCause_ID) {
        this.contactCause_ID = contactCause_ID;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * There is no getter, so on output the JSON key for this flag comes from the field name
     * defaultValue rather than from the setter name.
     */
    public void setDefault(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
}
