/*
 * A lookup entry that pairs a function ID with a code and a description. Setters fill it, and
 * Jackson writes the three private fields out under their exact names, including the underscored
 * contactPersonFunction_ID.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContactPersonFunctionDTO implements Serializable {

    private long contactPersonFunction_ID;
    private String code;
    private String description;

    public void setContactPersonFunction_ID(long contactPersonFunction_ID) {
        this.contactPersonFunction_ID = contactPersonFunction_ID;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
