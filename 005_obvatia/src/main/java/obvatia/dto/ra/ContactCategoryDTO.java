/*
 * Describes a contact category for JSON: an id, a code, a description, a default flag and two
 * settings kept as Strings. Only setters exist, so Jackson reads every private field directly.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContactCategoryDTO implements Serializable {

    private boolean defaultValue;

    private long contactCategory_ID;
    private String code;
    private String description;
    /**
     * These two settings are Strings, not booleans, and are stored exactly as given.
     */
    private String selectableOnRA;
    private String allowCompleteOnRA;

    public void setContactCategory_ID(long contactCategory_ID) {
        this.contactCategory_ID = contactCategory_ID;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSelectableOnRA(String selectableOnRA) {
        this.selectableOnRA = selectableOnRA;
    }

    public void setAllowCompleteOnRA(String allowCompleteOnRA) {
        this.allowCompleteOnRA = allowCompleteOnRA;
    }

    /**
     * The setter is named setDefault but writes defaultValue; since there is no getter, serialized
     * output takes the field's name.
     */
    public void setDefault(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
}
