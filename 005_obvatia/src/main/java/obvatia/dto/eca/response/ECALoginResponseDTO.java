/*
 * Login reply: an error code, the system user and full user name, LPS settings, a map of system
 * settings and a version string. Only the error code can be read back here; the other fields are
 * set for serialization.
 */
package obvatia.dto.eca.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Map;
import obvatia.dto.eca.LPSSettingsDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ECALoginResponseDTO implements Serializable {

    private String errorCode;
    private String systemUser;
    private String fullUserName;
    private LPSSettingsDTO lpsSettings;
    /**
     * Stores the given map itself, not a copy.
     */
    private Map<String, String> systemSettings;
    /**
     * The JSON property takes this field name as spelled, so clients must use abssoluteVersion.
     */
    private String abssoluteVersion;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setSystemUser(String systemUser) {
        this.systemUser = systemUser;
    }

    public void setFullUserName(String fullUserName) {
        this.fullUserName = fullUserName;
    }

    public void setLpsSettings(LPSSettingsDTO lpsSettings) {
        this.lpsSettings = lpsSettings;
    }

    public void setSystemSettings(Map<String, String> systemSettings) {
        this.systemSettings = systemSettings;
    }

    public void setAbssoluteVersion(String abssoluteVersion) {
        this.abssoluteVersion = abssoluteVersion;
    }
}
