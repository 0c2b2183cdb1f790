package obvatia.dto.applicationaccess.webX;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SystemUserSettingsDTO implements Serializable {

    private List<SystemUserPreference> systemUserPreferences;
    private String languageCode;

    public List<SystemUserPreference> getSystemUserPreferences() {
        return systemUserPreferences;
    }

    public void setSystemUserPreferences(List<SystemUserPreference> systemUserPreferences) {
        this.systemUserPreferences = systemUserPreferences;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }
}
