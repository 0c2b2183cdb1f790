/*
 * Has no setters: its three values are fixed by the constructor and read through getters, and
 * Jackson serializes the fields directly.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LanguageDTO implements Serializable {

    private long id;
    private String code;
    private String description;

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Stores the arguments exactly as given, and accepts a null code or description.
     */
    public LanguageDTO(long id, String code, String description) {
        this.id = id;
        this.code = code;
        this.description = description;
    }
}
