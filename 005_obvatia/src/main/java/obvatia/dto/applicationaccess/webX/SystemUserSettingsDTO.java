/*
 * Carries a user's preferences keyed by string together with a language code, both open to Jackson
 * through the fields and through the accessors.
 */
package obvatia.dto.applicationaccess.webX;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Map;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;

/**
 * With field visibility ANY, Jackson uses the private fields directly, not only the getters and
 * setters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SystemUserSettingsDTO implements Serializable {

    private Map<String, SystemUserPreference> systemUserPreferences;
    private String languageCode;

    public Map<String, SystemUserPreference> getSystemUserPreferences() {
        return systemUserPreferences;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes to that map show here too; the
     * getter hands out that same map.
     */
    public void setSystemUserPreferences(Map<String, SystemUserPreference> systemUserPreferences) {
        this.systemUserPreferences = systemUserPreferences;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }
}
