package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * A mobile app access template: which screens and actions of the Route Assistant a customer's
 * stops allow.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MAATHeaderDTO implements Serializable {

    /**
     * Setters only. Jackson serializes the fields directly, so id, code and description are the
     * JSON keys.
     */
    private long id;
    private String code;
    private String description;

    public void setId(long id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
